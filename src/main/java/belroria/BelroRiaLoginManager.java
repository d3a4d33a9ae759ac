/*
 * Records each login as one row in the USERTRACK table, holding the user name, location and
 * current time. The data source is resolved in the constructor and, if that failed, again on the
 * next call.
 */
package belroria;

import java.util.Date;
import java.util.Hashtable;

import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.server.SbDBConnection;
import sb.server.SbQuery;
import sb.util.SbException;
import sb.util.SbMessage;
import sb.util.SbUtilities;

public class BelroRiaLoginManager {
	private static BelroRiaLoginManager __instance;

	public static BelroRiaLoginManager getInstance() {
		if (__instance == null)
			__instance = new BelroRiaLoginManager();

		return __instance;
	}

	/**
	 * The $$…$$ placeholders are filled from the _htParams entries with the same names. DATE is
	 * inserted unquoted as epoch milliseconds.
	 */
	String _sSql = "INSERT INTO USERTRACK(USERNAME, USERLOCATION, LOGINDATE) VALUES("
			+ "'$$USER$$','$$LOCATION$$',$$DATE$$)";

	DataSource _source;

	/**
	 * Shared across calls and overwritten on each one. newUser is synchronized so two logins
	 * cannot mix their values.
	 */
	Hashtable _htParams = new Hashtable();

	private BelroRiaLoginManager() {
		try {
			_source = DataSourceManager.getInstance().getDataSource(
					BelroRiaProperties.getInstance().getDataSource());
		} catch (Exception e) {
			SbMessage.println(e, "Error getting Data Source for BelroRiaLoginManager");
		}
	}

	public synchronized void newUser(String sUser, String sLocation) {
		try {
			// quotes are doubled so the user name stays inside its SQL literal
			_htParams.put("USER", sUser.replace("'", "''"));
			// A null location is stored as an empty string.
			_htParams.put("LOCATION", sLocation == null ? "" : sLocation.replace("'", "''"));
			_htParams.put("DATE", new Long(new Date().getTime()).toString());
			String sSql = SbUtilities.replaceTokens(_sSql, _htParams);

			if (_source == null)
				_source = DataSourceManager.getInstance().getDataSource(
						BelroRiaProperties.getInstance().getDataSource());
			SbDBConnection connection = this.getSbDBConnection();

			SbQuery query = connection.createQuery("");
			query.executeUpdate(sSql);

		} catch (Exception e) {
			// Failures are only printed, so a login never fails because tracking failed.
			SbMessage.println(e, "Error setting new user: " + sUser);
		}
	}

	private SbDBConnection getSbDBConnection() throws SbException {
		return _source.getSbDBConnection();
	}
}

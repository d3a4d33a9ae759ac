/*
 * Caches the message of the day, read once from the first row of MESSAGES when the singleton is
 * created. flush drops the instance so the next getInstance queries the table again. If the table
 * is empty, the message stays "".
 */
package belroria;

import sb.client.data.SbRecordSet;
import sb.datasource.DataSource;

public class BelroRiaMOTDManager {
	private static BelroRiaMOTDManager __instance;

	public synchronized static BelroRiaMOTDManager getInstance() throws BelroRiaException {
		if (__instance == null)
			__instance = new BelroRiaMOTDManager();

		return __instance;
	}

	public synchronized static void flush() {
		__instance = null;
	}

	String _sMessage = "";

	private BelroRiaMOTDManager() throws BelroRiaException {
		try {
			DataSource source = BelroRiaProperties.getInstance().getDataSourceObject();
			SbRecordSet rs = source.getSbDBConnection().createRecordSet("",
					"select * from MESSAGES");
			if (rs.getTotalRowCount() > 0) {
				_sMessage = rs.getRow(0).getString("MESSAGE");
			}

		} catch (Exception e) {
			throw new BelroRiaException(e, "Error creating BelroRiaMOTDManager");
		}
	}

	public String getMessage() throws BelroRiaException {
		try {
			return _sMessage;
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error");
		}
	}

}

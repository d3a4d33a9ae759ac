/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.datasource;

import java.sql.Connection;
import java.sql.DriverManager;

import sb.server.SbDBConnection;
import sb.util.SbException;

/** A named JDBC data source: opens new connections from its DataSourceInfo. */
public class DataSource {
	private final String _sName;
	private final DataSourceInfo _info;
	private SbDBConnection _sbConnection;

	public DataSource(String sName, DataSourceInfo info) {
		_sName = sName;
		_info = info;
	}

	public String getName() {
		return _sName;
	}

	public DataSourceInfo getInfo() {
		return _info;
	}

	/** A new JDBC connection, which the caller closes. */
	public Connection getConnection() throws SbException {
		try {
			if (_info.getDriver() != null) {
				Class.forName(_info.getDriver());
			}
			return DriverManager.getConnection(_info.getURL(), _info.getUser(), _info.getPassword());
		} catch (Exception e) {
			throw new SbException(e, "Could not connect to data source '" + _sName + "': " + e.getMessage());
		}
	}

	/**
	 * The shared SbDBConnection of this data source. Its JDBC connection is opened on first use
	 * and kept: see SbDBConnection.
	 */
	public synchronized SbDBConnection getSbDBConnection() throws SbException {
		if (_sbConnection == null) {
			_sbConnection = new SbDBConnection(this);
		}
		return _sbConnection;
	}
}

/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.datasource;

/** The JDBC settings of one data source. */
public class DataSourceInfo {
	private final String _sURL;
	private final String _sUser;
	private final String _sPassword;
	private final String _sDriver;

	public DataSourceInfo(String sURL, String sUser, String sPassword, String sDriver) {
		_sURL = sURL;
		_sUser = sUser;
		_sPassword = sPassword;
		_sDriver = sDriver == null || sDriver.trim().length() == 0 ? null : sDriver.trim();
	}

	public String getURL() {
		return _sURL;
	}

	public String getUser() {
		return _sUser;
	}

	public String getPassword() {
		return _sPassword;
	}

	/** The JDBC driver class name, or null when none is set. */
	public String getDriver() {
		return _sDriver;
	}
}

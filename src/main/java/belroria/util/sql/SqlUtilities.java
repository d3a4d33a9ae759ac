package belroria.util.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import sb.logger.SbLogger;

/**
 * Small JDBC helpers shared by the data access code.
 */
public class SqlUtilities {

	/**
	 * Closes the result set, the statement and the connection, any of which may be null. A
	 * failure to close one is logged and the others are still closed.
	 */
	public static void releaseResources(ResultSet rs, Statement stmt, Connection conn) {
		try {
			if (rs != null)
				rs.close();
		} catch (Exception e) {
			SbLogger.postMessage(e);
		}
		try {
			if (stmt != null)
				stmt.close();
		} catch (Exception e) {
			SbLogger.postMessage(e);
		}
		try {
			if (conn != null)
				conn.close();
		} catch (Exception e) {
			SbLogger.postMessage(e);
		}
	}
}

/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetFromResultSet;
import sb.datasource.DataSource;
import sb.util.SbException;

/**
 * A database connection that runs SQL and returns record sets.
 * <p>
 * Made with a Connection, it always uses that connection (the caller closes it). Made from a
 * DataSource (which shares one SbDBConnection), it opens its own connection when getConnection()
 * is first called and keeps it from then on; until then each statement runs on a short-lived connection that is closed right after,
 * so the common one-shot use {@code source.getSbDBConnection().createRecordSet(..)} leaks nothing.
 */
public class SbDBConnection {
	private Connection _conn;
	private final DataSource _source;

	public SbDBConnection(Connection conn) {
		_conn = conn;
		_source = null;
	}

	public SbDBConnection(DataSource source) {
		_source = source;
	}

	/**
	 * The JDBC connection. Made from a DataSource, it is opened now (and kept), and opened again
	 * when a caller has closed the kept one or it is no longer valid.
	 */
	public synchronized Connection getConnection() throws SbException {
		try {
			if (_conn == null || (_source != null && !_conn.isValid(5))) {
				_conn = _source.getConnection();
			}
		} catch (SQLException e) {
			throw new SbException(e, "Could not check the connection: " + e.getMessage());
		}
		return _conn;
	}

	/** Runs the query and returns all its rows; the record set's source SQL is sSQL. */
	public SbRecordSet createRecordSet(String sName, String sSQL) throws SbException {
		return (SbRecordSet) run(sName, sSQL, true);
	}

	public SbQuery createQuery(String sName) {
		return new SbQuery(this, sName, null);
	}

	public SbQuery createQuery(String sName, String sSQL) {
		return new SbQuery(this, sName, sSQL);
	}

	/**
	 * Runs one statement. With bQuery the result is an SbRecordSet (empty when the statement gave
	 * no result set), else an Integer update count.
	 */
	Object run(String sName, String sSQL, boolean bQuery) throws SbException {
		if (sSQL == null || sSQL.trim().length() == 0) {
			throw new SbException("No SQL to run for '" + sName + "'");
		}
		Connection conn;
		boolean bClose;
		synchronized (this) {
			try {
				if (_conn != null && _source != null && _conn.isClosed()) {
					_conn = null; // a caller closed the kept connection
				}
			} catch (SQLException e) {
				_conn = null;
			}
			conn = _conn;
			bClose = conn == null;
			if (bClose) {
				conn = _source.getConnection();
			}
		}
		Statement st = null;
		try {
			st = conn.createStatement();
			if (!bQuery) {
				return Integer.valueOf(st.executeUpdate(sSQL));
			}
			SbRecordSet rs;
			if (st.execute(sSQL)) {
				ResultSet result = st.getResultSet();
				try {
					rs = new SbRecordSetFromResultSet(result, sName);
				} finally {
					result.close();
				}
			} else {
				rs = new SbRecordSet(sName);
			}
			rs.getInfo().setSourceSQL(sSQL);
			return rs;
		} catch (SQLException e) {
			throw new SbException(e, "Error running SQL: " + sSQL + ": " + e.getMessage());
		} finally {
			close(st, bClose ? conn : null);
		}
	}

	private static void close(Statement st, Connection conn) {
		try {
			if (st != null) {
				st.close();
			}
		} catch (SQLException e) {
		}
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
		}
	}
}

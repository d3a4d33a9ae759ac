/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.server;

import sb.client.data.SbRecordSet;
import sb.util.SbException;

/** A named statement on an SbDBConnection. */
public class SbQuery {
	private final SbDBConnection _conn;
	private final String _sName;
	private String _sSQL;

	SbQuery(SbDBConnection conn, String sName, String sSQL) {
		_conn = conn;
		_sName = sName;
		_sSQL = sSQL;
	}

	/** Runs an INSERT, UPDATE, DELETE or DDL statement; returns the update count. */
	public int executeUpdate(String sSQL) throws SbException {
		return ((Integer) _conn.run(_sName, sSQL, false)).intValue();
	}

	/**
	 * Runs this query's SQL, of any kind; returns its rows, or an empty record set when it gave no
	 * result set (an INSERT, say).
	 */
	public SbRecordSet executeQuery() throws SbException {
		return (SbRecordSet) _conn.run(_sName, _sSQL, true);
	}
}

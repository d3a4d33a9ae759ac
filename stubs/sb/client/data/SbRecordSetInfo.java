/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.client.data;

/** Facts about a record set: the SQL it was read with. */
public class SbRecordSetInfo {
	private String _sSourceSQL;

	public String getSourceSQL() {
		return _sSourceSQL;
	}

	public void setSourceSQL(String sSQL) {
		_sSourceSQL = sSQL;
	}
}

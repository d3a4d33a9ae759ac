/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.client.data;

/** A column of a record set: its name and whether it is part of the key. */
public class SbRecordSetColumn {
	private final String _sName;
	private boolean _bIsKey;

	public SbRecordSetColumn(String sName) {
		_sName = sName;
	}

	public String getName() {
		return _sName;
	}

	public void setIsKey() {
		_bIsKey = true;
	}
}

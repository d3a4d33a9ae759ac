/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.client.data;

/** Walks the rows of a record set in order. */
public class SbRecordSetIterator {
	private final SbRecordSet _rs;
	private int _iNext;

	public SbRecordSetIterator(SbRecordSet rs) {
		_rs = rs;
	}

	public boolean hasNext() {
		return _iNext < _rs.getTotalRowCount();
	}

	public SbRecordSetRow nextRow() {
		return _rs.getRow(_iNext++);
	}
}

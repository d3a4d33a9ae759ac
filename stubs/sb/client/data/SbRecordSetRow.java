/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.client.data;

import java.nio.charset.StandardCharsets;

import sb.util.SbException;

/** One row of a record set: a value per column of the record set. */
public class SbRecordSetRow {
	private final SbRecordSet _rs;
	private Object[] _values;
	private boolean _bNew;

	/** A new, empty row for rs; it is saved by saveData once added with rs.addRow. */
	public SbRecordSetRow(SbRecordSet rs) {
		this(rs, new Object[rs.getColumnCount()]);
		_bNew = true;
	}

	SbRecordSetRow(SbRecordSet rs, Object[] values) {
		_rs = rs;
		_values = values;
	}

	public SbRecordSet getRecordSet() {
		return _rs;
	}

	boolean isNew() {
		return _bNew;
	}

	void setNew(boolean bNew) {
		_bNew = bNew;
	}

	private int index(String sCol) throws SbException {
		int iCol = _rs.getColumnIndex(sCol);
		if (iCol < 0) {
			throw new SbException("No column '" + sCol + "' in record set '" + _rs.getName() + "'");
		}
		return iCol;
	}

	/** The value of column iCol (0-based). */
	public Object getColumnValue(int iCol) throws SbException {
		if (iCol < 0 || iCol >= _rs.getColumnCount()) {
			throw new SbException("No column " + iCol + " in record set '" + _rs.getName() + "'");
		}
		return iCol < _values.length ? _values[iCol] : null;
	}

	public Object getColumnValue(String sCol) throws SbException {
		return getColumnValue(index(sCol));
	}

	/** The value as text (bytes read as UTF-8), or null. */
	public String getString(String sCol) throws SbException {
		return toText(getColumnValue(sCol));
	}

	String getString(int iCol) {
		return iCol < _values.length ? toText(_values[iCol]) : null;
	}

	/** True for Boolean true, a non-zero number, or the text true/yes/y/t/1 (any case). */
	public boolean getBoolean(String sCol) throws SbException {
		Object value = getColumnValue(sCol);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		String s = toText(value);
		if (s == null) {
			return false;
		}
		s = s.trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y")
				|| s.equalsIgnoreCase("t") || s.equals("1");
	}

	/** Sets the value of column iCol (0-based); SbException when there is no such column. */
	public void setColumnValue(int iCol, Object value) throws SbException {
		if (iCol < 0 || iCol >= _rs.getColumnCount()) {
			throw new SbException("No column " + iCol + " in record set '" + _rs.getName() + "'");
		}
		if (iCol >= _values.length) {
			Object[] values = new Object[_rs.getColumnCount()];
			System.arraycopy(_values, 0, values, 0, _values.length);
			_values = values;
		}
		_values[iCol] = value;
	}

	/** Sets the value of the named column; SbException when there is no such column. */
	public void setColumnValue(String sCol, Object value) throws SbException {
		setColumnValue(index(sCol), value);
	}

	static String toText(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof byte[]) {
			return new String((byte[]) value, StandardCharsets.UTF_8);
		}
		return value.toString();
	}
}

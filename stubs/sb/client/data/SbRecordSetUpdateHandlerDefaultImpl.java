/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.client.data;

import java.text.SimpleDateFormat;

import sb.util.SbException;

/**
 * Turns the new rows of a record set into INSERT statements on one table (MySQL literals) and
 * sends them with sendToServer, which a subclass overrides to run them.
 */
public class SbRecordSetUpdateHandlerDefaultImpl {
	private final SbRecordSet _rs;
	private final String _sTable;

	public SbRecordSetUpdateHandlerDefaultImpl(SbRecordSet rs, String sTable) throws SbException {
		if (rs == null || sTable == null || sTable.trim().length() == 0) {
			throw new SbException("An update handler needs a record set and a table name");
		}
		_rs = rs;
		_sTable = sTable.trim();
	}

	public SbRecordSet getRecordSet() {
		return _rs;
	}

	/** Runs one statement; true when it succeeded. This default has no server and returns false. */
	public boolean sendToServer(String sSQL) {
		return false;
	}

	/** INSERT INTO table (`columns`) VALUES (literals), for the columns whose value is not null. */
	public String getInsertSQL(SbRecordSetRow row) throws SbException {
		StringBuilder cols = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		for (int iCol = 0; iCol < _rs.getColumnCount(); iCol++) {
			Object value = row.getColumnValue(iCol);
			if (value == null) {
				continue;
			}
			if (cols.length() > 0) {
				cols.append(", ");
				vals.append(", ");
			}
			cols.append('`').append(_rs.getColumnName(iCol)).append('`');
			vals.append(literal(value));
		}
		return "INSERT INTO " + _sTable + " (" + cols + ") VALUES (" + vals + ")";
	}

	/** A SQL literal: numbers as they are, booleans as 1/0, dates as 'yyyy-MM-dd HH:mm:ss', bytes as X'..', else quoted text. */
	static String literal(Object value) {
		if (value instanceof Number) {
			return value.toString();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? "1" : "0";
		}
		if (value instanceof java.util.Date) {
			return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value) + "'";
		}
		if (value instanceof byte[]) {
			StringBuilder sb = new StringBuilder("X'");
			for (byte b : (byte[]) value) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.append("'").toString();
		}
		return "'" + value.toString().replace("\\", "\\\\").replace("'", "''") + "'";
	}
}

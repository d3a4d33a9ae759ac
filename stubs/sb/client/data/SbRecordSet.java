/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.client.data;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import sb.util.SbException;
import sb.util.SbStringList;

/**
 * Rows of values under named columns, as read from JDBC (values are the driver's objects).
 * Column names are matched case-insensitively.
 */
public class SbRecordSet {
	private final String _sName;
	private final List<SbRecordSetColumn> _columns = new ArrayList<SbRecordSetColumn>();
	private final List<SbRecordSetRow> _rows = new ArrayList<SbRecordSetRow>();
	private final SbRecordSetInfo _info = new SbRecordSetInfo();

	public SbRecordSet(String sName) {
		_sName = sName;
	}

	public String getName() {
		return _sName;
	}

	public SbRecordSetInfo getInfo() {
		return _info;
	}

	protected void addColumn(String sName) {
		_columns.add(new SbRecordSetColumn(sName));
	}

	public int getColumnCount() {
		return _columns.size();
	}

	/** The name of column iCol (0-based). */
	public String getColumnName(int iCol) {
		return _columns.get(iCol).getName();
	}

	public SbStringList getColumnNames() {
		SbStringList names = new SbStringList();
		for (SbRecordSetColumn col : _columns) {
			names.addElement(col.getName());
		}
		return names;
	}

	/** The 0-based index of the column, or -1. */
	public int getColumnIndex(String sName) {
		for (int i = 0; i < _columns.size(); i++) {
			if (_columns.get(i).getName().equalsIgnoreCase(sName)) {
				return i;
			}
		}
		return -1;
	}

	public SbRecordSetColumn getColumn(String sName) throws SbException {
		int iCol = getColumnIndex(sName);
		if (iCol < 0) {
			throw new SbException("No column '" + sName + "' in record set '" + _sName + "'");
		}
		return _columns.get(iCol);
	}

	public int getTotalRowCount() {
		return _rows.size();
	}

	/** Row iRow (0-based). */
	public SbRecordSetRow getRow(int iRow) {
		return _rows.get(iRow);
	}

	public void addRow(SbRecordSetRow row) {
		_rows.add(row);
	}

	public Object getColumnValue(int iRow, String sCol) throws SbException {
		return getRow(iRow).getColumnValue(sCol);
	}

	public Object getColumnValue(int iRow, int iCol) throws SbException {
		return getRow(iRow).getColumnValue(iCol);
	}

	/**
	 * The rows whose values equal, as text, every value of the filter, keyed by column name.
	 * A key that names no column matches no row.
	 */
	public Vector<SbRecordSetRow> getAllRows(Hashtable<?, ?> filter) {
		Vector<SbRecordSetRow> result = new Vector<SbRecordSetRow>();
		for (SbRecordSetRow row : _rows) {
			boolean bMatch = true;
			for (Map.Entry<?, ?> entry : filter.entrySet()) {
				int iCol = getColumnIndex(String.valueOf(entry.getKey()));
				if (iCol < 0 || !String.valueOf(entry.getValue()).equals(row.getString(iCol))) {
					bMatch = false;
					break;
				}
			}
			if (bMatch) {
				result.add(row);
			}
		}
		return result;
	}

	/**
	 * Saves the rows added with addRow since they were read or last saved: the handler builds an
	 * INSERT for each and sends it with sendToServer; SbException when one is refused.
	 */
	public void saveData(SbRecordSetUpdateHandlerDefaultImpl handler) throws SbException {
		for (SbRecordSetRow row : _rows) {
			if (row.isNew()) {
				String sSQL = handler.getInsertSQL(row);
				if (!handler.sendToServer(sSQL)) {
					throw new SbException("Could not save row: " + sSQL);
				}
				row.setNew(false);
			}
		}
	}
}

/*
 * Table model that reads straight from a record set without copying, so counts, names and cells
 * come from the record set on each call.
 */
package belroria.echo2;

import nextapp.echo2.app.table.AbstractTableModel;

import org.slf4j.LoggerFactory;

import sb.client.data.SbRecordSet;

class RsTableModel extends AbstractTableModel {
	SbRecordSet _rs;
	public RsTableModel(SbRecordSet rs) {
		_rs = rs;
	}

	@Override    
	public int getColumnCount() {
		return _rs.getColumnCount();
	}

	@Override
	public int getRowCount() {
		return _rs.getTotalRowCount();
	}

	@Override
	public String getColumnName(int columnIndex) {
		return _rs.getColumnName(columnIndex);
	}

	@Override
	public Object getValueAt(int column, int row) {
		// Echo2 passes the column first, while the record set takes the row first. Any failure is
		// logged at info level and the cell shows as null.
		try {
			return _rs.getColumnValue(row, column);
		}
		catch(Exception e) {
			LoggerFactory.getLogger(getClass()).info("Error getting value", e);
		}
		return null;
	}
}

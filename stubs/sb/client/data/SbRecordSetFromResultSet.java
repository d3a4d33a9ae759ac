/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.client.data;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import sb.util.SbException;

/**
 * A record set filled with every remaining row of a JDBC result set (which the caller closes).
 * Columns are named by their labels (the AS alias when there is one).
 */
public class SbRecordSetFromResultSet extends SbRecordSet {

	public SbRecordSetFromResultSet(ResultSet result, String sName) throws SbException {
		super(sName);
		try {
			ResultSetMetaData meta = result.getMetaData();
			int iCols = meta.getColumnCount();
			for (int i = 1; i <= iCols; i++) {
				String sLabel = meta.getColumnLabel(i);
				addColumn(sLabel == null || sLabel.length() == 0 ? meta.getColumnName(i) : sLabel);
			}
			while (result.next()) {
				Object[] values = new Object[iCols];
				for (int i = 1; i <= iCols; i++) {
					try {
						values[i - 1] = result.getObject(i);
					} catch (SQLException e) {
						// e.g. a zero DATETIME, which has no java.sql.Timestamp: keep its raw text
						values[i - 1] = rawText(result, i);
					}
				}
				addRow(new SbRecordSetRow(this, values));
			}
		} catch (SQLException e) {
			throw new SbException(e, "Error reading result set '" + sName + "': " + e.getMessage());
		}
	}

	private static String rawText(ResultSet result, int iCol) {
		try {
			byte[] bytes = result.getBytes(iCol);
			return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
		} catch (SQLException e) {
			return null;
		}
	}
}

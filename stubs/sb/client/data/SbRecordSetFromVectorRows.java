/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.client.data;

import java.util.List;

/** A record set with the columns of another one and a given list of its rows. */
public class SbRecordSetFromVectorRows extends SbRecordSet {

	public SbRecordSetFromVectorRows(SbRecordSet rs, List<SbRecordSetRow> rows) {
		super(rs.getName());
		for (int i = 0; i < rs.getColumnCount(); i++) {
			addColumn(rs.getColumnName(i));
		}
		getInfo().setSourceSQL(rs.getInfo().getSourceSQL());
		for (SbRecordSetRow row : rows) {
			addRow(row);
		}
	}
}

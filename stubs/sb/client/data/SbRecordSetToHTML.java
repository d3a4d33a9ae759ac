/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.client.data;

/** Writes a record set as an HTML table: a header row of column names, then a row per record. */
public class SbRecordSetToHTML {

	public static String toHTML(SbRecordSet rs) {
		return toHTMLTransform(rs, null);
	}

	/** The table, with sCaption (e.g. the query that made it) as its caption when not empty. */
	public static String toHTMLTransform(SbRecordSet rs, String sCaption) {
		StringBuilder sb = new StringBuilder("<table border=\"1\">\n");
		if (sCaption != null && sCaption.length() > 0) {
			sb.append("<caption>").append(SbRecordSetToXML.escape(sCaption)).append("</caption>\n");
		}
		sb.append("<tr>");
		for (int iCol = 0; iCol < rs.getColumnCount(); iCol++) {
			sb.append("<th>").append(SbRecordSetToXML.escape(rs.getColumnName(iCol))).append("</th>");
		}
		sb.append("</tr>\n");
		for (int iRow = 0; iRow < rs.getTotalRowCount(); iRow++) {
			SbRecordSetRow row = rs.getRow(iRow);
			sb.append("<tr>");
			for (int iCol = 0; iCol < rs.getColumnCount(); iCol++) {
				String sValue = row.getString(iCol);
				sb.append("<td>").append(sValue == null ? "&nbsp;" : SbRecordSetToXML.escape(sValue)).append("</td>");
			}
			sb.append("</tr>\n");
		}
		sb.append("</table>");
		return sb.toString();
	}
}

/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.client.data;

/**
 * Writes a record set as XML:
 * {@code <recordset name=".." sql=".." rows="n"><columns><column name=".."/>..</columns>
 * <row><value column="..">text</value>..</row>..</recordset>}; a null value has no text and
 * {@code null="true"}; sql is left out when the source SQL is empty.
 */
public class SbRecordSetToXML {

	public static String toXML(SbRecordSet rs) {
		StringBuilder sb = new StringBuilder();
		sb.append("<recordset name=\"").append(escape(rs.getName())).append('"');
		String sSQL = rs.getInfo().getSourceSQL();
		if (sSQL != null && sSQL.length() > 0) {
			sb.append(" sql=\"").append(escape(sSQL)).append('"');
		}
		sb.append(" rows=\"").append(rs.getTotalRowCount()).append("\">\n<columns>");
		for (int iCol = 0; iCol < rs.getColumnCount(); iCol++) {
			sb.append("<column name=\"").append(escape(rs.getColumnName(iCol))).append("\"/>");
		}
		sb.append("</columns>\n");
		for (int iRow = 0; iRow < rs.getTotalRowCount(); iRow++) {
			SbRecordSetRow row = rs.getRow(iRow);
			sb.append("<row>");
			for (int iCol = 0; iCol < rs.getColumnCount(); iCol++) {
				sb.append("<value column=\"").append(escape(rs.getColumnName(iCol))).append('"');
				String sValue = row.getString(iCol);
				if (sValue == null) {
					sb.append(" null=\"true\"/>");
				} else {
					sb.append('>').append(escape(sValue)).append("</value>");
				}
			}
			sb.append("</row>\n");
		}
		sb.append("</recordset>");
		return sb.toString();
	}

	/** Escapes markup characters and drops characters that XML 1.0 does not allow. */
	static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default:
				if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}

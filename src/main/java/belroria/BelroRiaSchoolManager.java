package belroria;

import sb.client.data.SbRecordSet;
import sb.util.SbMessage;

/**
 * Looks up school names by school code.
 */

public class BelroRiaSchoolManager {
	public static String getSchoolName(String sCode) {
		try {

			// quotes are doubled so the code stays inside its SQL literal
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection()
					.createRecordSet("", "SELECT SCHOOL_NAME FROM SCHOOLS WHERE SCHOOL_CODE = '" + String.valueOf(sCode).replace("'", "''") + "'");
			if (rs.getTotalRowCount() > 0) {
				return rs.getRow(0).getString("SCHOOL_NAME");
			} else {
				return "School Unknown";
			}
		} catch (Exception e) {
			SbMessage.println(e, "Error while looking up school name");
		}
		return "School Unknown";
	}

}

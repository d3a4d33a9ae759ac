/*
 * Standalone routine that reads every row of HOTMATHCOMMENTS_USER from the "Belroria, Testing"
 * data source. For each problemindex found, it rewrites matching PROBLEMINDEX values in SOLUTIONS
 * to the makeGUID form of that index. Each update is built by string concatenation and printed
 * before it runs, and any exception stops the loop and is shown in a message box.
 */
package belroria;

import sb.client.data.SbRecordSet;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.server.SbDBConnection;
import sb.server.SbQuery;
import sb.util.SbMessage;
import sb.util.SbUtilities;

public class Fix {


	
	public static void main (String[] as) {
		try {
			SbUtilities.isStandAlone(true);
			DataSource source = DataSourceManager.getInstance().getDataSource("Belroria, Testing");
			SbDBConnection conn = source.getSbDBConnection();
			SbQuery query = conn.createQuery("");				
			
			String sOld,sNew,sUp;
			SbRecordSet rs = conn.createRecordSet("","SELECT * FROM HOTMATHCOMMENTS_USER");
			for (int i=0; i < rs.getTotalRowCount(); i++) {
				sOld = rs.getRow(i).getString("problemindex");
				sNew = BelroRiaUtilities.makeGUID(sOld);
				sUp = "UPDATE SOLUTIONS SET PROBLEMINDEX = '" + sNew + "'";
				sUp += "WHERE PROBLEMINDEX = '" + sOld + "'";
				SbMessage.println("Updating: " + sUp);
				query.executeUpdate(sUp);
			}
			SbMessage.println("Done");
		}
		catch(Exception e) {
			SbMessage.showMessageBox(e,"Error");
		}
	}
}

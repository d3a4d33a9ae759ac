/*
 * Prints, for every level-1 subject in TW_TOC, the file name of each video part that VideoSet
 * resolves, as the part name plus .flv. doTest selects the distinct online set rows of one subject
 * and builds a VideoSet per row, so each row triggers that class's own parts query and its
 * subject-based renaming.
 */
package belroria.thinkwell;

import belroria.BelroRiaProperties;

import java.io.File;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.util.SbStringList;
import sb.util.SbUtilities;

public class VideoTester  {
	String subject;
	
	String baseDir ;
	
	File _groupOutput;
	
	public VideoTester(String subject) throws Exception {
		this.subject = subject;
	}
	
	public void doTest() throws Exception {
		// DISTINCT also covers the title, so a set whose videos carry different titles yields one
		// row, and one printed list, per title.
		String sql = "select distinct t.subject, v.parent_id, v.title, set_number from   TW_VIDEOS v, TW_TOC t " +
				     "where  v.online = 1 and t.id = v.parent_id "+
			         "and subject = '" + String.valueOf(subject).replace("'", "''") + "'";

		SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
		
		for(int i=0;i<rs.getTotalRowCount();i++) {
			SbRecordSetRow r = rs.getRow(i);
			// A set whose parts lookup fails yields an empty array here and prints nothing.
			VideoSet vs = new VideoSet(r.getString("subject"),
					                   r.getString("title"), 
					                   SbUtilities.getInt(r.getColumnValue("parent_id")),
					                   SbUtilities.getInt(r.getColumnValue("set_number")),
					                   "");
			
			String[] parts = vs.getParts();
			SbStringList urls = new SbStringList();
			for(int p=0;p<parts.length;p++) {
				System.out.println(parts[p] + ".flv");
			}
		}
	}

	public static void main(String[] args) {
		try {
			
			SbLogger.addLogListener(new SbLoggerListenerImplVerbose(null));
			
			SbLogger.postMessage("Writing static video output files");
			String sql = "select * from TW_TOC where level = 1";
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
			
			for(int i=0;i<rs.getTotalRowCount();i++) {
				String subject = rs.getRow(i).getString("subject");
				VideoTester vWriter = new VideoTester(subject);
				vWriter.doTest();
			}
			SbLogger.postMessage("complete");
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
}

/*
 * Reads a colon-delimited text file and inserts each line as a table row. The first line names the
 * table, the second lists the columns, and every later line supplies values bound in column order.
 * main takes the file path as its first argument and logs any failure.
 */
package belroria;

import java.sql.Connection;
import java.sql.PreparedStatement;

import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.util.SbFile;
import sb.util.SbStringList;

public class DataImport {
	public void importData(String n) throws Exception {
		
		SbFile f = new SbFile(n);
		SbStringList sbl = f.getFileContents();
		
		String tableName = sbl.getElementAt(0);
		String fields = sbl.getElementAt(1);
		// Index 1 is removed before index 0, so the first removal does not shift the line still to
		// be dropped.
		sbl.removeElementAt(1);
		sbl.removeElementAt(0);
		
		// now sbl is the data to input	
		Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
		PreparedStatement ps = null;
		try {
		
		String sql = "INSERT INTO " + tableName;
		int i=0;
		
		SbStringList sblFields = new SbStringList(fields,":");
		sql += "(";
		String values = "";		
	    while(sblFields.isMore()) {
	    	// The first column gets no leading separator; for example, fields a:b produce (a,
	    	// b)VALUES(?, ?).
	    	if( i++ > 0 ) {
	    		sql += ", ";
	    		values += ", ";
	    	}
	    	sql += sblFields.getNext();
	    	values += "?";
	    }
		sql += ")VALUES(" + values +")";
		
		SbLogger.postMessage(sql);
		ps = conn.prepareStatement(sql);
		
		int rows = 0;
		sbl.setHead();
		while(sbl.isMore()) {
			SbStringList sblValues = new SbStringList(sbl.getNext(),":");
			int v=1;
			while(sblValues.isMore()) {
				ps.setObject(v++, sblValues.getNext());
			}
			ps.execute();
			rows++;
		}
		
		SbLogger.postMessage("Added " + rows + " rows");
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} finally {
				conn.close();
			}
		}
	}
	
	public static void main(String[] as) {
		try {
			SbLogger.addLogListener(new SbLoggerListenerImplVerbose());
			String f = as[0];
			new DataImport().importData(f);
		} catch (Exception e) {
			SbLogger.postMessage("Error importing","error",e);
		}
	}
}

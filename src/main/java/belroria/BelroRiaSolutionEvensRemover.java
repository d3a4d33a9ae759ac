/*
 * Finds solutions whose problem number is even in each controlled book that hides evens, and
 * optionally deletes them from SOLUTIONS. checkForEvens lists the qualifying books from BOOKINFO
 * and reads each book's problem indexes in order. It parses each index into a ProblemID and, when
 * doDelete is set, runs one prepared delete per even index, keyed by its GUID. Each book gets its
 * own transaction on the connection that owns the delete statement.
 */
package belroria;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImplFile;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.util.SbException;
import sb.util.SbMessage;
import sb.util.SbUtilities;

public class BelroRiaSolutionEvensRemover {
    DataSource _source;
    
    public BelroRiaSolutionEvensRemover() throws SbException {
		
	}	

	/**
	 * Runs the scan; with doDelete false it only counts and logs the even indexes it would remove.
	 * A failure inside one book is logged and rolled back without stopping the other books; any
	 * other failure is wrapped in a BelroRiaException.
	 */
	public void checkForEvens(boolean doDelete) throws BelroRiaException {
	    FileWriter fileOut = null;
	    Connection conn = null;
	    PreparedStatement pDel = null;
	    
    	// Sum of the per-book counts, added only for books whose transaction committed.
    	int cntTotalDeleted = 0;
        try {
            SbLogger.postMessage("Checking for evens ... delete=" + doDelete,
                    "evens");
            DataSource source = BelroRiaProperties.getInstance().getDataSourceObject();
            
            String del = ("delete from SOLUTIONS where problemindex = ?");
            conn = source.getConnection();
            pDel = conn.prepareStatement(del);
        
            // Only books flagged IS_CONTROLLED with SHOWEVENS false are scanned; single quotes in
            // a book code are doubled before it goes into the next query.
            SbRecordSet rsTitles = source.getSbDBConnection().createRecordSet("", "SELECT TEXTCODE FROM BOOKINFO WHERE IS_CONTROLLED = TRUE AND SHOWEVENS = FALSE ORDER BY TEXTCODE");
            for(int iBook=0;iBook < rsTitles.getTotalRowCount(); iBook++) {
                String sBook = rsTitles.getRow(iBook).getString("TEXTCODE");
                int cntDeleted = 0;
                
                SbLogger.postMessage("Checking Book: " + sBook, "evens");
                SbRecordSet rsSols = source.getSbDBConnection().createRecordSet("", "SELECT PROBLEMINDEX FROM SOLUTIONS WHERE BOOKTITLE = '" + sBook.replace("'", "''") + "' ORDER BY PROBLEMINDEX");
                // Auto-commit is turned off per book so that all deletes for one book commit or
                // roll back together.
                conn.setAutoCommit(false);
                try {
                    for(int iSol=0;iSol < rsSols.getTotalRowCount(); iSol++) {
                        SbRecordSetRow rowSol = rsSols.getRow(iSol);
                        String sSolIndex = rowSol.getString("problemindex");
                        ProblemID pid = new ProblemID(sSolIndex);
                        // cntDeleted counts every even index found, whether or not a delete runs,
                        // so a dry run reports how many rows would go.
                        if (pid.isProblemNumberEven()) {
                            cntDeleted++;
                            if (doDelete) {
                                pDel.setString(1, pid.getGUID());
                                int count = pDel.executeUpdate();
                                // A zero row count means no SOLUTIONS row matched the GUID; it is
                                // logged as an error but still counted.
                                if(count == 0) {
                                    SbLogger.postMessage("even not deleted: " + pid.getGUID(),"error");
                                }
                                else if(cntDeleted % 1000 == 0){
                                    SbLogger.postMessage("..removed: " + cntDeleted, "evens");
                                }
                            }
                        }
                    }
                    conn.commit();
                    if(doDelete) {
                        SbLogger.postMessage("total removed: " + cntDeleted, "evens");
                    }else {
                        SbLogger.postMessage("NOT deleted: " + cntDeleted, "evens");
                    }
                    cntTotalDeleted += cntDeleted;
                }catch(Exception e) {
                    SbLogger.postMessage(e);
                    if (conn != null) {
                        // Rolls back this book's deletes; its count is not added to the total and
                        // the loop moves on to the next book.
                        conn.rollback();
                    }
                }
            }
            SbLogger.postMessage("Even checking complete!!  (total: " + cntTotalDeleted + ")", "evens");
            // Ends the process once the summary is logged.
            System.exit(0);
        } catch (Exception e) {            
            throw new BelroRiaException(e, "Error checking BelroRia Solutions");
        } finally {
            try {
                if (fileOut != null)
                    fileOut.close();
            } catch (IOException ie) {
            }
            try {
                if (pDel != null)
                    pDel.close();
            } catch (SQLException se) {
            }
            try {
                if (conn != null)
                    conn.close();
            } catch (SQLException se) {
            }
        }
	    
	}	
	
	
    public static void main(String[] args) {
        try {
            SbUtilities.addOptions(args);
        
            // The -delete option decides whether rows are removed or only counted.
            boolean doDelete = SbUtilities.getBoolean(SbUtilities.getOption("-delete"));
            SbLogger.addLogListener(new SbLoggerListenerImplFile("even_checker.log", null));
            SbLogger.addLogListener(new SbLoggerListenerImplVerbose("evens"));
            BelroRiaSolutionEvensRemover dbExport = new BelroRiaSolutionEvensRemover();
			dbExport.checkForEvens(doDelete);
        } catch (Exception e) {
            SbMessage.println(e, "Error checking solutions");
        }
    }    
}

/*
 * Builds the SOLUTIONSTATS table with per-solution counts and sizes. The constructor drops and
 * recreates the table and prepares the insert on the same connection, so it must run before
 * getStatistics. getStatistics walks every distinct book title and its problem indexes and loads
 * each solution's XML and Solution object. It pulls quoted image and figure names out of the XML
 * with getImageList, checks those files under the solution image directory, and stores one row per
 * solution through writeRecord. Missing image files are printed through logError instead of
 * stopping the run.
 */
package belroria;

import belroria.solution.Solution;
import belroria.solution.SolutionIndexManager;

import java.io.BufferedWriter;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.logger.SbLogger;
import sb.logger.SbLoggerDialog;
import sb.logger.SbLoggerListenerImpl;
import sb.util.SbException;
import sb.util.SbMessage;

public class BelroRiaSolutionStatistics {
    final int IMAGE_MAX_SIZE = 4096;
    final int IMAGE_MAX_COUNT = 10;
    long lngTotalImageSize;
    long lngTotalImageCnt;
    long lngMaxImageSize;
    long lngMinImageSize;

    PreparedStatement _stmtInsert;
    
    DataSource _source;
    
    /**
     * Table layout filled by writeRecord; the insert below binds its five columns in this order.
     */
    String sCreateTableSQL = "CREATE TABLE SOLUTIONSTATS(" +
    		                 "PROBLEMINDEX VARCHAR(25) NOT NULL, " + 
    		                 "IMAGES INT, " +
    		                 "FIGURES INT , " +
    		                 "STEPUNITS INT, " +
    		                 "TOTALSIZE INT)";
    String sInsert = "INSERT INTO SOLUTIONSTATS(PROBLEMINDEX, IMAGES, FIGURES, STEPUNITS, TOTALSIZE)" +
    		         "VALUES(?,?,?,?, ?)"; 
    
	public BelroRiaSolutionStatistics() throws SbException {
		try {
        String sBelroRiaDS = BelroRiaProperties.getInstance().getDataSource();
        _source = DataSourceManager.getInstance().getDataSource(sBelroRiaDS);
        Connection connection = _source.getConnection();
        
        Statement stmt = connection.createStatement();
        try {
          // Dropping first gives a fresh, empty table on each run; a failed drop is ignored.
          stmt.execute("DROP TABLE SOLUTIONSTATS");
        }catch(Exception e) {
          // ignore exception, just means table didn't exist
        }
      
        try {
          stmt.execute(sCreateTableSQL);
          _stmtInsert = connection.prepareStatement(sInsert);          
        }catch(Exception e) {
          // A failed create or prepare is fatal, since no row could be stored without them.
          throw new SbException(e, "Could not create log table: SOLUTIONSTATS");
        }finally {
          stmt.close();
        }        
            		    		
		}catch(SbException se) {
		  // An SbException from the create step passes through unchanged; anything else is
		  // wrapped.
		  throw se;
		}catch(Exception e) {
			throw new SbException(e,"Error creating Solution statistics");
		}
	}
	
	/**
	 * Walk through all solutions and gather statistics into 'SOLUTIONSTATS' table
	 * @throws BelroRiaException
	 */
	public void getStatistics() throws BelroRiaException {
		BufferedWriter bwErrorLog=null;
		
    	
        try {
            
        	String sBelroRiaDS = BelroRiaProperties.getInstance().getDataSource();
            DataSource source = DataSourceManager.getInstance().getDataSource(sBelroRiaDS);
            
            SbRecordSet rsTitles = _source.getSbDBConnection().createRecordSet("", "SELECT DISTINCT BOOKTITLE FROM SOLUTIONS ORDER BY BOOKTITLE");
            for(int iBook=0;iBook < rsTitles.getTotalRowCount(); iBook++) {
                String sBook = rsTitles.getRow(iBook).getString("BOOKTITLE");
                SbMessage.println("Checking Book: " + sBook);
                
            	// Single quotes in the title are doubled so the title stays one SQL string
            	// literal.
            	SbRecordSet rsSols = source.getSbDBConnection().createRecordSet("", "SELECT PROBLEMINDEX FROM SOLUTIONS WHERE BOOKTITLE = '" + sBook.replace("'", "''") + "' ORDER BY PROBLEMINDEX");
                for(int iSol=0;iSol < rsSols.getTotalRowCount(); iSol++) {
                    SbRecordSetRow rowSol = rsSols.getRow(iSol);
                    String sSolIndex = rowSol.getString("problemindex");

                    //
                    // Get Solution XML 
                    //
                    String sSolXML = SolutionIndexManager.getInstance().getSolutionXML(sSolIndex);
                    
                    //
                    // Get Solution Object
                    //
                    Solution solution = SolutionManager.getSolution(sSolIndex, false);
                    SolutionManager.flushCache();
                    
                    //
                    // Determine Solution image list
                    //
                    Map imageTypeMap = getImageList(sSolXML);
                    List listImages = new ArrayList();                    
                    int iImageCnt = 0;
                    // The image count is the number of src values only; figure values are counted
                    // separately in the next step.
                    List listType = (List) imageTypeMap.get("src=\"");
                    if(listType != null) {
                        iImageCnt = listType.size();
                    }
                    
                    // FIGURE
                    //
                    int iFigureCnt = 0;
                    listType = (List) imageTypeMap.get("figure=\"");
                    if(listType != null) {
                        iFigureCnt = listType.size();
                    }
                    
                    //
                    // add all type lists to the image's list
                    //
                    Iterator iter = imageTypeMap.values().iterator();
                    while(iter.hasNext()) {
                        listImages.addAll((List) iter.next());
                    }

                    //
                    // Check solution images
                    //
                    String sImageDir = solution.getSolutionPath();
                    String sHomeDir = BelroRiaProperties.getInstance().getSoulutionImageDir();

                    // 
                    // TOTAL SIZE
                    //  - start with solution XML size
                    //  - add file sizes as images are added below
                    //
                    long lTotalSize = sSolXML.length();
                    

                    // Images are looked up in home dir / solution path / problem index, the same
                    // layout the static builder writes to.
                    sImageDir = sHomeDir + "/" + sImageDir + "/" + sSolIndex;
                    int iSolErrCnt=0;
                    // Total size starts at the XML length in characters and adds the byte size of
                    // each existing image, e.g. 2000 characters plus images of 500 and 700 bytes
                    // gives 3200.
                    for(int iImage=0; iImage < listImages.size();iImage++) {
                        String sImage = (String) listImages.get(iImage);
                        File fileImage = new File(sImageDir + "/" + sImage);
                        // A missing file is reported and adds nothing to the size.
                        if(!fileImage.exists()) {
                            logError(sSolIndex,sImage,0,"missing");
                        }
                        else {
                            long lngFileSize = fileImage.length();
                            lTotalSize += lngFileSize;
                            lngTotalImageCnt++;
                        }
                    }
                    
                    // One row per solution; the step unit count comes from the loaded Solution.
                    writeRecord(sSolIndex, iImageCnt, iFigureCnt,solution.getStepUnits().length,lTotalSize);
                   
                    if(iSol+1 == 0) {
                    SbMessage.println("Processed: " + iSol);
                    }
                }
            }
         
            SbMessage.println("Statistics complete!");
		}catch(Exception e) {
			throw new BelroRiaException(e, "Error checking BelroRia Solutions");
		}
	}
	
	/**
	 * Binds the five values in table column order and runs the prepared insert; a failure is
	 * wrapped in SbException, which getStatistics in turn wraps, stopping the whole run.
	 */
	private void writeRecord(String sSol, int iImageCnt, int iFigureCnt, int iStepUnitCnt, long lTotalSize) throws SbException {

	  try {
	    _stmtInsert.setString(1, sSol);
	    _stmtInsert.setInt(2, iImageCnt);
	    _stmtInsert.setInt(3, iFigureCnt);
	    _stmtInsert.setInt(4, iStepUnitCnt);
	    _stmtInsert.setLong(5, lTotalSize);
	    _stmtInsert.execute();
	  }catch(Exception e) {
	    throw new SbException(e,"Error writing record");
	  }
	}
	/**
	 * Only prints the index, the message and the image name.
	 */
	private void logError(String sSolIndex, String sImage, long lSize, String sMsg) throws SbException {
		 try {
		   SbMessage.println("Error: " + sSolIndex + " " + sMsg + " " + sImage);
	   }catch(Exception e) {
	   	throw new SbException(e,"Error while logging");
	   }
	}
	
    /**
     * Extract images from Solution XML content and return them as lists keyed by token
     * @param sSolXML	The XML content of the Solution
     * @return			Images from Solution, one list per token
     */
    private Map getImageList(String sSolXML) {
        
        // The map key is the search token, and its value is the list of quoted values found after
        // that token, in document order.
        Map imageTypeMap = new HashMap();

        try {
            String[] asTokens = {"src=\"", "figure=\""};                
            for(int iToken=0;iToken < asTokens.length; iToken++) {
                String sToken = asTokens[iToken];
                
                List list = new ArrayList();
                imageTypeMap.put(sToken, list);
                
                // indexOf treats a start of -1 as 0, so the first search covers the whole XML.
                int iIndexCurrent = -1;
                while(true) {
                    int iLenToken = sToken.length(); // src="
                    int iIndexSrc = sSolXML.indexOf(sToken, iIndexCurrent);
                    if(iIndexSrc == -1) {
                        break;
                    }
                    // Trace: in <img src="a.png"/> the token is found, the text after it is
                    // a.png"/>, the value runs up to the next quote giving a.png, and the next
                    // search starts just past that value.
                    String sStartOfSrc = sSolXML.substring(iIndexSrc + iLenToken);
                    int iIndexEndOfSrc = sStartOfSrc.indexOf('"'); // end of img src="xxx.png"
                    // If no closing quote follows, indexOf gives -1 and substring throws; the
                    // catch below returns the map as built so far, so a token not yet reached has
                    // no list and is counted as zero.
                    String sFullPath = sStartOfSrc.substring(0, iIndexEndOfSrc);
                    list.add(sFullPath);
                    
                    iIndexCurrent = iIndexSrc + iLenToken + sFullPath.length();
                }
            }            
        }catch(Exception e) {
            SbMessage.println(e,"Error getting list of images");
        }
        
        return imageTypeMap;
    }    

    
    public static void main(String[] args) {
    	try {              
        // Shows the logger dialog and adds a listener before the run so that messages are visible.
        SbLoggerDialog.getInstance().setVisible(true);
        SbLogger.addLogListener(new SbLoggerListenerImpl(null));
        

    		BelroRiaSolutionStatistics belroriaStats = new BelroRiaSolutionStatistics();
    		belroriaStats.getStatistics();

    	}catch(Exception e) {
    		SbMessage.println(e,"Error building statistics");
    	}
    }

}

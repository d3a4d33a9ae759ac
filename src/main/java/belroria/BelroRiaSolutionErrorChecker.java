/*
 * Checks stored solutions against the image files they name. For each book title matching a LIKE
 * pattern, every problem index is read from SOLUTIONS, its XML is scanned for src=" and figure="
 * values, and each named file is looked up under the solution image directory. Missing
 * directories, missing files, files over 40 KB and solutions naming more than 100 images are
 * posted to the "checker" log. Each image path is written to all_images.txt, and size totals kept
 * in instance fields are reported at the end. checkForErrorsAsync runs a check on a background
 * thread that logs to a file in a new temp directory.
 */
package belroria;

import belroria.solution.Solution;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListener;
import sb.logger.SbLoggerListenerImpl;
import sb.logger.SbLoggerListenerImplFile;
import sb.util.SbException;
import sb.util.SbMessage;
import sb.util.SbUtilities;

/** Class used to check solutions for internal consistency and validity
 * 
 *
 */
public class BelroRiaSolutionErrorChecker {
    
    /**
     * 40 KB, i.e. 40960 bytes; any larger image is logged as oversize.
     */
    final int IMAGE_MAX_SIZE = 1024*40;
    final int IMAGE_MAX_COUNT = 100;
    /**
     * Running image statistics; they are never reset, so they add up across every checkForErrors
     * call on the same instance.
     */
    long lngTotalImageSize;
    long lngTotalImageCnt;
    long lngMaxImageSize;
    long lngMinImageSize;

    
    DataSource _source;
    String sCreateTableSQL = "CREATE TABLE SOLUTIONE" +
    		                 "SoluRRORLOG_IMAGES" +
    		                 "(SOLUTION VARCHAR(100), IMAGE VARCHAR(100), SIZE INT, MESSAGE VARCHAR(35))";
    String sInsert = "INSERT INTO SOLUTIONERRORLOG_IMAGES(SOLUTION, IMAGE, SIZE, MESSAGE)VALUES(?,?,?,?)";
    
    /** Create instance of this class
     * 
     * @throws SbException  if any errors 
     */
    public BelroRiaSolutionErrorChecker() throws SbException {
        try {
            String sBelroRiaDS = BelroRiaProperties.getInstance().getDataSource();
            // The data source is looked up by the name held in BelroRiaProperties.
            _source  = DataSourceManager.getInstance().getDataSource(sBelroRiaDS);
       } catch(SbException se ) {
           // An SbException is rethrown as it is, so only other failures get wrapped.
           throw se;
       } catch(Exception e) {
           throw new SbException(e, "Error creating Solution Checker object");
       }
        
    }
    
    /** Double single quotes so the value can be embedded in a SQL string literal */
    private static String escapeSql(String s) {
        // Null passes through, and "O'Neil" becomes "O''Neil".
        return s == null ? null : s.replace("'", "''");
    }
    
    /** Check all or a sub set of solutions for errors.
     * 
     * @param book  Enter book code (e.g. 3-6) in the form of a SQL wild card. 
     * Enter % for all solutions.
     * @throws BelroRiaException
     */
    public void checkForErrors(String book) throws BelroRiaException {
        
        
        BufferedWriter bwErrorLog = null;
        BufferedWriter fwImages = null;
        Connection conn = null;
        PreparedStatement ps = null;
        int solutionCount = 0;
        try {
            // Written to the working directory and replaced on each run.
            fwImages = new BufferedWriter(new FileWriter("all_images.txt"));

            // Book titles are read through _source, while the solution lists and the JDBC
            // connection come from this data source object.
            DataSource source = BelroRiaProperties.getInstance().getDataSourceObject();
            
            // get a list of all books names
            SbRecordSet rsTitles = _source.getSbDBConnection().createRecordSet("", 
            "SELECT DISTINCT BOOKTITLE FROM SOLUTIONS WHERE BOOKTITLE LIKE '" + escapeSql(book) + "' ORDER BY BOOKTITLE");
            
            // ready statement used to get each solution by id
            conn = source.getConnection();
            // Prepared once and reused for every solution.
            ps = conn.prepareStatement("SELECT SOLUTIONXML FROM SOLUTIONS WHERE PROBLEMINDEX = ?");
            
            // process each book
            for(int iBook = 0; iBook < rsTitles.getTotalRowCount(); iBook++) {
                String sBook = rsTitles.getRow(iBook).getString("BOOKTITLE");
                SbLogger.postMessage("Checking Book: " + sBook, "checker");
                
                // get list of solutions
                SbRecordSet rsSols = source.getSbDBConnection().createRecordSet("", "SELECT PROBLEMINDEX FROM SOLUTIONS WHERE BOOKTITLE = '" + escapeSql(sBook) + "' ORDER BY PROBLEMINDEX");
                for(int iSol = 0; iSol < rsSols.getTotalRowCount(); iSol++) {
                    SbRecordSetRow rowSol = rsSols.getRow(iSol);
                    solutionCount++;
                    String sSolIndex = rowSol.getString("problemindex");
                    ps.setString(1, sSolIndex);
                    ResultSet result = ps.executeQuery();
                    // A problem index with no row stops the whole run through the outer catch.
                    if(result.next() == false) 
                        throw new SbException("solution not found!");
                    
                    Solution solution = null;
                    try {
                        // A solution that fails to load is logged and skipped, so its images are
                        // not checked.
                        solution = SolutionManager.getSolution(sSolIndex);
                    }
                    catch(Exception e) {
                        SbLogger.postMessage("Error with solution '" + sSolIndex + "': " + e.getMessage(), "checker");
                        continue;
                    }
                    ProblemID pid = solution.getID();
                    String sSolXML = result.getString("SOLUTIONXML");
                    
                    List listImages = getImageList(sSolXML);
                    
                    // test for each image referred to in the solution.
                    String sImageDir = pid.getSolutionPath();
                    String sHomeDir = BelroRiaProperties.getInstance().getSoulutionImageDir();
                    // Images are expected under imageHome/solutionPath/problemIndex.
                    sImageDir = sHomeDir + "/" + sImageDir + "/" + sSolIndex;
                    int iSolErrCnt = 0;
                    
                    File solutionDirectory = new File(sImageDir);
                    if(solutionDirectory.exists() == false) {
                        // One error with the image name "all" covers the whole solution, and the
                        // image and count checks are skipped for it.
                        logImageError(sSolIndex, "all", 0, "solution directory missing");
                        continue;
                    }
                    else {
                        for(int iImage = 0; iImage < listImages.size(); iImage++) {
                            String sImage = (String)listImages.get(iImage);
                            File fileImage = new File(sImageDir + "/" + sImage);
                            // Every path is recorded before the existence check, so the list
                            // includes missing files too.
                            fwImages.write(fileImage.getPath() + "\n");
                            
                            if(fileImage.exists() == false) {
                                logImageError(sSolIndex, "[" + sImage + "]", 0, "missing");
                                continue;
                            }
                            
                            // Only files that exist count toward the size statistics.
                            long lngFileSize = fileImage.length();
                            if(lngFileSize > lngMaxImageSize)
                                lngMaxImageSize = lngFileSize;
                            
                            // the first image found sets the starting minimum
                            if(lngTotalImageCnt == 0 || lngFileSize < lngMinImageSize) 
                                lngMinImageSize = lngFileSize;
                            
                                
                            lngTotalImageSize += lngFileSize;
                            lngTotalImageCnt++;
                            // For example, a 50000 byte file is over 40960, so it is logged as
                            // oversize and still counted in the totals.
                            if(lngFileSize > IMAGE_MAX_SIZE)
                                logImageError(sSolIndex, sImage, lngFileSize, "oversize");
                            
                        }
                        // The count includes duplicate and missing names, so a solution naming 101
                        // images is logged as "too many".
                        if(listImages.size() > IMAGE_MAX_COUNT) {
                            logImageError(sSolIndex, "", listImages.size() , "too many");
                        }
                        if(iSol+1 == 0)
                            SbLogger.postMessage("Processed: " + iSol, "checker");
                        
                        // Flushed after each solution so the list on disk keeps up with progress.
                        fwImages.flush();
                    }
                }
            }
            SbLogger.postMessage("Error checking complete!!", "checker");
            // With no images found the average is reported as 0 instead of dividing by zero, and
            // the minimum stays 0.
            long avgSize = lngTotalImageCnt > 0 ? lngTotalImageSize / lngTotalImageCnt: 0;
            SbLogger.postMessage("Total Solutions: " + solutionCount, "checker");
            SbLogger.postMessage("Total Images: " + lngTotalImageCnt, "checker");
            SbLogger.postMessage("Avg Image Size: " + avgSize, "checker");
            SbLogger.postMessage("Max Image Size: " + lngMaxImageSize, "checker");
            SbLogger.postMessage("Min Image Size: " + lngMinImageSize, "checker");
           
        } catch(Exception e) {
            throw new BelroRiaException(e, "Error checking BelroRia Solutions");
        }
        finally {
            // Each close has its own try, so a null or failing resource does not stop the others
            // from closing.
            try {fwImages.close();} catch(Exception ee) {}
            try {ps.close();} catch(Exception ee) {}
            try {conn.close();} catch(Exception ee) {}
        }
        
    }

    private void logImageError(String sSolIndex, String sImage, long lSize, String sMsg) throws SbException {
        try {
            // Messages read like IDX([a.png] 0) missing.
            SbLogger.postMessage(sSolIndex + "(" + sImage + " " + lSize +") " + sMsg, "checker");
            
        } catch(Exception e) {
            throw new SbException(e, "Error while logging");
        }
    }

    /** Return a list of image names by parsing the source.
     * 
     * @param sSolXML
     * @return
     */
    private List getImageList(String sSolXML) {
        List list = new ArrayList();
        try {
            // Names are collected token by token: every src value first, then every figure value,
            // with duplicates kept.
            String asTokens[] = new String[] { "src=\"", "figure=\"" };  
            for(int iToken = 0;iToken < asTokens.length;iToken++) {
                String sToken = asTokens[iToken];
                
                // String.indexOf treats a negative start as 0, so the first search covers the
                // whole text.
                int iIndexCurrent = -1;
                while(true) {
                    int iLenToken = sToken.length();
                    int iIndexSrc =  sSolXML.indexOf(sToken, iIndexCurrent);
                    if(iIndexSrc == -1) break;
            
                    String sStartOfSrc = sSolXML.substring(iIndexSrc+iLenToken);
                    
                    // With no closing quote this index is -1 and substring throws, so the catch
                    // below returns only the names found so far.
                    int iIndexEndOfSrc = sStartOfSrc.indexOf('"');
                    String sFullPath = sStartOfSrc.substring(0, iIndexEndOfSrc);
                    
                    //----- add image name to list
                    list.add(sFullPath);
                    
                    // The search resumes after the value just read, e.g. src="a.png" yields a.png
                    // and continues past it.
                    iIndexCurrent = iIndexSrc+iLenToken+sFullPath.length();
                }
            }
        }
        catch(Exception e) {
            SbMessage.println(e, "Error getting list of images");
        }
        return list;
    }
    
    /**
     * Starts a check for one text code on a background thread and returns at once with the /temp/
     * path of its log directory, or null if setup fails.
     */
    public static String checkForErrorsAsync(String textcode) {
        try {
            String tmp = BelroRiaProperties.getInstance().getTempDirectory();
            // The directory name is the current time in milliseconds.
            tmp += "/" + System.currentTimeMillis();
            
            File fileTmp = new File(tmp);
            fileTmp.mkdirs();  // ensure creation of temp directory

            final String tc = textcode;
            // Messages in the "checker" category are written to solution_checker.txt in the new
            // directory while the check runs.
            SbLoggerListener logListener = new SbLoggerListenerImplFile(tmp + "/solution_checker.txt", "checker");
            SbLogger.addLogListener(logListener);
            final SbLoggerListener ll = logListener;

            SbLogger.postMessage("Checking solutions for '" + textcode + "'", "checker");
            Thread th = new Thread() {
               public void run() {
                   try {
                       BelroRiaSolutionErrorChecker chker = new BelroRiaSolutionErrorChecker();
                       String t = tc;
                       // "all" is turned into the SQL wildcard so every book matches.
                       if(t.equals("all")) t = "%";
                       chker.checkForErrors(t);
                   }
                   catch(SbException sb) {
                       // BelroRiaException from checkForErrors is caught here, since it must be an
                       // SbException for this to compile.
                       SbLogger.postMessage("Error checking solutions" , "checker", sb);
                   }
                   finally {
                       // Removing the listener when the thread ends keeps later checker messages
                       // out of this log file.
                       SbLogger.getInstance().removeLogListener(ll);
                   }
                   
               }
            };
            th.start();
            // Only the directory name is returned, under /temp/, not the full temp path.
            String logPath = "/temp/" + fileTmp.getName();
            return logPath;
        }
        catch(Exception e) {
            SbLogger.postMessage(e);
        }
        return null;
        
    }


    /**
     * @param as
     */
    public static void main(String[] as) {
        
        try {
            // Checker messages go to the console and also to solution_checker.log.
            SbLogger.addLogListener(new SbLoggerListenerImpl("checker"));
            SbLogger.addLogListener(new SbLoggerListenerImplFile("solution_checker.log", null));
            
            BelroRiaSolutionErrorChecker dbExport = new BelroRiaSolutionErrorChecker();
            
            SbUtilities.addOptions(as);
            // Without -book every book is checked.
            String book = SbUtilities.getOption("%", "-book");
            
            if(SbUtilities.getOption(null, "-help") != null) {
                System.out.println("Usage: -book=TextCodeOrWild");
            } else {
                dbExport.checkForErrors(book);
            }
            
            // The process exits only after a successful check; on an exception the error is
            // printed and main returns.
            System.exit(0);
        }
        catch (Exception e) {SbMessage.println(e, "Error checking solutions");}
    }
}

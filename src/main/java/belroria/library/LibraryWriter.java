/*
 * Writes one static HTML file per book category. It reads the distinct categories from
 * BOOKINFO_CATEGORIES, fetches the booklist page for each over HTTP and saves the response under
 * the output directory. writeLibraryAsync runs the same work on a background thread, with its log
 * routed to a fresh temp directory. main runs it from the command line, taking options for the
 * template URL and the output directory.
 */
package belroria.library;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;

import java.io.File;
import java.net.URLEncoder;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListener;
import sb.logger.SbLoggerListenerImplFile;
import sb.util.SbException;
import sb.util.SbFile;
import sb.util.SbUtilities;

/** Generate static html files for library
 * 
 *
 */
public class LibraryWriter {
    
    /**
     * Returns at once with the web path of the temp log directory, or null if setup fails. The
     * thread uses the default template and output, and removes its log listener when it ends,
     * whether or not it succeeded.
     */
    static public String writeLibraryAsync() {
        try {
            // The millisecond timestamp names the directory, so each call gets its own log folder
            // unless two calls land in the same millisecond.
            String tmp = BelroRiaProperties.getInstance().getTempDirectory() + "/" + System.currentTimeMillis();
            File fileTmp = new File(tmp);
            fileTmp.mkdirs();

            final SbLoggerListener logListener = 
                new SbLoggerListenerImplFile(tmp+"/library_writer.txt", "library");

            SbLogger.addLogListener(logListener);
            
            SbLogger.postMessage("Writing static library files");
            
            Thread th = new Thread() {
                public void run() {
                    try {
                        LibraryWriter writer = new LibraryWriter();
                        writer.writeLibrary(null,null);
                    } catch (SbException ex) {
                        SbLogger.postMessage("Error checking solutions",
                                "checker", ex);
                    } finally {
                        SbLogger.getInstance().removeLogListener(logListener);
                    }
                }
            };
            th.start();
            
            // Only the directory name is kept, so the caller gets /temp/<millis> rather than the
            // filesystem path.
            String logPath = "/temp/" + fileTmp.getName();
            return logPath;
        } catch (Exception e) {
            SbLogger.postMessage(e);
            return null;
        }
    }
    
    /**
     * Output root given at construction; the no-argument constructor uses the web base.
     * writeLibrary names it in its log but writes under its output argument.
     */
    File _outputBase;
    public LibraryWriter(File out) {
        _outputBase = out;
    }
    
    public LibraryWriter() {
        this(new File(BelroRiaProperties.getInstance().getBelroRiaWebBase()));
    }
    
    static String categoriesSQL = "select DISTINCT category " +
    		"FROM BOOKINFO_CATEGORIES ORDER BY category";
    

    /** Writes static html files for each subject category in the database
     * 
     * @param libraryTemplate booklist.jsp page template url
     * @param output output directory for files
     * @throws BelroRiaException
     */
    public void writeLibrary(String libraryTemplate, String output) throws BelroRiaException {
        
        if (libraryTemplate == null) {
            libraryTemplate = "http://localhost:8080/booklist.jsp";
        }

        // The default output is the web base joined with the static library directory.
        if (output == null) {
            String base = BelroRiaProperties.getInstance().getBelroRiaWebBase();
            output = base = base + "/" + BelroRiaProperties.getInstance().getStaticLibraryDir();
        }
        
        SbLogger.postMessage("booklist template: " + libraryTemplate);
        SbLogger.postMessage("Output dir: " + output);
        
        
        
        int outputCount = 0;
        try {
            SbLogger.postMessage("Writing static library files to output base '" + _outputBase + "'", "library");
            
           File outputDir = new File(output);
           outputDir.mkdirs();
            
           SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("",categoriesSQL);
            int rowCount = rs.getTotalRowCount();
                        
            for(int i=0;i<rowCount;i++) {
                SbRecordSetRow row = rs.getRow(i);
                String subject = row.getString("category");
                // The category is URL-encoded so spaces and symbols survive in the query; for
                // example, "Pre Algebra" becomes subject=Pre+Algebra.
                String link = libraryTemplate + "?subject=" + URLEncoder.encode(subject, "UTF-8");
                SbLogger.postMessage("calling: " + link, "library");
                
                String htmlText = SbUtilities.getResourceFromWebServer(link);
                
                // Colons are stripped after lowercasing the generated name so that it stays usable
                // as a file name.
                String fileName = BelroRiaUtilities.makeGUID(subject+"-library.html").toLowerCase();
                fileName = fileName.replace(":", "");
                
                SbFile sfile = new SbFile(new File(outputDir,fileName));

                SbLogger.postMessage("writing: " + sfile.getOutputFile(), "library");
                
                sfile.setFileContents(htmlText);
                sfile.writeFileOut();
                outputCount++;
            }
            
            SbLogger.postMessage("Static library files created", "library");
            
            
        } catch (Exception e) {
            // A failure on any category stops the remaining ones and is rethrown, so files already
            // written remain and the final count message is skipped.
            SbLogger.postMessage("Error writing library: ", "library",e);
            throw new BelroRiaException(e,"Error writing library");
        }
        SbLogger.postMessage("Wrote '"+outputCount+"' static library files", "library");
    }
    
    static public void main(String args[]) {
        try {
            BelroRiaProperties.getInstance();
            
            org.slf4j.LoggerFactory.getLogger(LibraryWriter.class)
                    .info("Starting library static writer");

            SbLogger.addLogListener(new SbLoggerListenerImplFile("library_writer.txt", "library"));
            LibraryWriter lWriter = new LibraryWriter();

            // -library_template falls back to the local booklist URL, while -output is handed to
            // writeLibrary as returned.
            SbUtilities.addOptions(args);
            String serverPage = SbUtilities.getOption("http://localhost:8080/booklist.jsp", "-library_template");
            String output = SbUtilities.getOption("-output");

            lWriter.writeLibrary(serverPage, output);

            org.slf4j.LoggerFactory.getLogger(LibraryWriter.class)
                    .info("Library static writer complete");

        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger(LibraryWriter.class).error(
                    "Error writing static files", e);
            // The exit status is 1 on failure and 0 after a complete run; the explicit exit ends
            // the process even if other threads remain.
            System.exit(1);
        }
        System.exit(0);
       
    }
}

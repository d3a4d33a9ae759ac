/*
 * Writes a static inmh_list.html for every distinct problem that has a row in SOLUTIONS, for each
 * book whose BOOKINFO textcode matches a SQL LIKE pattern. writeFiles first lists the matching
 * textcodes. For each textcode it lists the problem indexes and builds each one's solutions
 * directory under the web base from its ProblemID, creating the directory if needed. It then fills
 * the file with the HTML that INeedMoreHelpResourceListWriter renders for that problem's GUID.
 */
package belroria.inmh.writer;

import belroria.BelroRiaProperties;
import belroria.ProblemID;

import java.io.File;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.util.SbFile;
import sb.util.SbUtilities;

/** Generate static html files to serve I Need More Help 
 * 
 * <p>Query the SOLUTIONS Table for any solution by the given book, and 
 * generate the static INMH html files for each 
 */
public class INeedMoreStaticWriter {
    
    /**
     * Used as a LIKE pattern, so "%" or "abc%" can select several books; single quotes are doubled
     * before it is placed in the query text.
     */
    String book;
    
    public INeedMoreStaticWriter(String book) {
        this.book = book;
    }
    
    public void writeFiles() throws Exception {

        
        SbRecordSet sbRs = BelroRiaProperties.getInstance()
                .getDataSourceObject().getSbDBConnection().createRecordSet("",
                        "select textcode from BOOKINFO where textcode like '" + book.replace("'", "''") + "' order by textcode");
        
        
        int t = sbRs.getTotalRowCount();
        for (int i = 0; i < t; i++) {
            String textCode = sbRs.getRow(i).getString("textcode"); 
            SbLogger.postMessage("Processing INMH: " + textCode, "inmh");            

            SbRecordSet sbRs2 = BelroRiaProperties.getInstance()
                    .getDataSourceObject().getSbDBConnection().createRecordSet("", "select distinct problemindex from SOLUTIONS where booktitle =  '" + textCode.replace("'", "''") + "'");
            
            // Because problemindex is selected distinct, each problem's file is written once per
            // book per run.
            int xt = sbRs2.getTotalRowCount();
            for (int x = 0; x < xt; x++) {
                SbRecordSetRow sRow = sbRs2.getRow(x);
                    ProblemID pid = new ProblemID(sRow.getString("problemindex"));
                    String path = BelroRiaProperties.getInstance().getBelroRiaWebBase() + pid.getSolutionPath_DirOnly("solutions");
                    File file = new File(path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    SbFile sbFile = new SbFile(file + "/" + "inmh_list.html");
                    sbFile.setFileContents(new INeedMoreHelpResourceListWriter().getHtml(pid.getGUID()));
                    sbFile.writeFileOut();
            } 
        }        
    }
    
    public static void main(String[] args) {
        try {
            SbUtilities.addOptions(args);
            // The -book option sets the LIKE pattern passed to writeFiles.
            String book = SbUtilities.getOption("%", "-book");
            
            SbLogger.addLogListener(new SbLoggerListenerImplVerbose(null));
            SbLogger.postMessage("Creating I Need More Help Files (inmh_list.html) files for: " + book, "inmh");            

            new INeedMoreStaticWriter(book).writeFiles();
            
        } catch(Exception e) {
            // Exceptions are only logged, so the completion message and exit status 0 follow even
            // after a failure.
            SbLogger.postMessage(e);
        }
        
        SbLogger.postMessage("Complete INMH write",  "inmh");
        System.exit(0);
    }
}

package belroria.util.sitemap;

import belroria.util.visitor.FileVisitorManager;
import belroria.util.visitor.HmFileVisitor;

import java.io.File;

import sb.util.SbException;
import sb.util.SbFile;

/** Extension of the FileVisitor manager that walks through all paths
 * and hands the contents of each HTML file to the visitor, without
 * writing anything back.
 */


class SiteMapFileVisitorManager extends FileVisitorManager {

    public SiteMapFileVisitorManager(HmFileVisitor visitor) {
        super(visitor);
    }
    
    
    /** Override the <code>processFile</code> method only need to
     * emit html files
     * 
     * @param fileIn New HTML file needing processing
     * @throws SbException
     */
    public void processFile(File fileIn, int depth)
        throws SbException {
        
        // process html files 
        if (fileIn.getName().endsWith(".html")) {
            try {
                System.out.println("File: " + fileIn.getCanonicalPath());
                
                // Lines are joined with no separator here, not the newline the base class uses.
                // Nothing is written back to the file.
                String html = new SbFile(fileIn).getFileContents().toString("");
                processString(html, depth);
            } catch (Exception exp) {
                // An error on one file is printed, and the walk carries on with the next file.
                exp.printStackTrace();
            }
        }
    }
}

/*
 * Walks a directory tree recursively and passes the text of each .html, .css, .js or .jsp file
 * through an HmFileVisitor, writing the returned text back over the file. processDirectory tracks
 * nesting in the depth field and hands it to processFile, which subclasses may override;
 * processString is the hook that forwards to the visitor.
 */
package belroria.util.visitor;

import java.io.File;

import org.slf4j.LoggerFactory;

import sb.util.SbException;
import sb.util.SbFile;

public class FileVisitorManager {

    HmFileVisitor _visitor;

    public FileVisitorManager(HmFileVisitor visitor) {
        this._visitor = visitor;
    }

    public String processString(String rawIn, int depth) {
        return _visitor.processString(rawIn, depth);
    }

    public void processFile(File fileIn, int depth) throws SbException {

        // process js, css, jsp and html files 
        if ((fileIn.getName().endsWith(".html")) ||
        		(fileIn.getName().endsWith(".css")) ||
        		(fileIn.getName().endsWith(".js")) ||
        		(fileIn.getName().endsWith(".jsp"))) {
            SbFile sbFile = new SbFile(fileIn);
            String fileContents = sbFile.getFileContents().toString("\n");
            fileContents = processString(fileContents, depth);
            sbFile.setFileContents(fileContents);
            // The file is rewritten even when the visitor returns the text unchanged.
            sbFile.writeFileOut();
        }
    }

    /**
     * Starts at -1 so the directory passed to processDirectory is depth 0: its files get 0, files
     * one folder down get 1, and so on.
     */
    int depth = -1;
    public void processDirectory(File fileIn) throws Exception {

        depth++;

        LoggerFactory.getLogger(getClass()).info("processing directory: " + fileIn.getCanonicalPath());

        if (!fileIn.isDirectory()) {
            throw new Exception("Must be an existing directory");
        }

        File files[] = fileIn.listFiles();

        for (int f = 0, ft = files.length; f < ft; f++) {
            File kidFile = files[f];
            if (kidFile.isDirectory()) {
                processDirectory(kidFile);
            } else {
                processFile(kidFile, depth);
            }
        }

        depth--;
    }
}

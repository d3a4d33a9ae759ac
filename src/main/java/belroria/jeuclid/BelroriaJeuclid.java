/*
 * Parses a MathML string into a DOM document with JEuclid and renders it as a PNG. The image goes
 * into a new, uniquely named file under the web base's collab resource directory, and the method
 * returns that file's path relative to the web base. The output directory is created when it is
 * missing. Any failure is printed and rethrown to the caller. A main method runs the conversion
 * once on a local test file.
 */
package belroria.jeuclid;

import belroria.BelroRiaProperties;

import java.io.File;
import java.io.StringReader;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import net.sourceforge.jeuclid.Converter;
import net.sourceforge.jeuclid.MathBase;
import net.sourceforge.jeuclid.ParameterKey;
import net.sourceforge.jeuclid.parser.Parser;

import org.w3c.dom.Document;

import sb.util.SbFile;

public class BelroriaJeuclid {
    /** Create a binary PNG encoded image and return the URL
     */
    public static String createBelroriaCollabEquationImage(String mathMl) throws Exception {
        try {
            // convert mathMl to a Document
            StringReader sr = new StringReader(mathMl);
            // Parsing comes before any directory or file is touched, so malformed MathML fails
            // without creating anything on disk.
            Document doc = Parser.getParser().parseStreamSource(new StreamSource(sr));

            String outDir = BelroRiaProperties.getInstance().getCollabResourceDir();
            String baseDir = BelroRiaProperties.getInstance().getBelroRiaWebBase();
            File outDirFile = new File(baseDir, outDir); 

            if (!outDirFile.exists()) {
                if (!outDirFile.mkdirs()) {
                    throw new Exception("Could not create output directory");
                }
            }

            // The returned path is relative to the web base: the collab resource dir plus
            // eq_<unique number>.png, for example <dir>/eq_12345.png.
            File outFile = File.createTempFile("eq_", ".png", outDirFile);
            String fileUrl = BelroRiaProperties.getInstance().getCollabResourceDir() + "/" + outFile.getName();  
            Map<ParameterKey, String> params = MathBase.getDefaultParameters();
            params.put(ParameterKey.OutFileType, "image/png");
            
            // The target is rebuilt from baseDir and the relative URL, so it is the same file
            // createTempFile just reserved, and the returned URL points at the written image.
            if (!Converter.convert(doc, new File(baseDir, fileUrl), params)) {
                throw new Exception("Could not create math equation");
            }
            
            return fileUrl;
        } catch(Exception e) {
            // The trace is printed here and the same exception is still thrown, so callers see the
            // original failure.
            e.printStackTrace();
            throw e;
        }
    }    
    
    public static void main(String args[]) {
        try {
            // Reads a fixed test path and discards the returned URL.
            String mathMl = new SbFile("/temp/test.xml").getFileContents().toString("\n");
            createBelroriaCollabEquationImage(mathMl);
            
        } catch(Exception e) {
            e.printStackTrace();
        }  
    }
}

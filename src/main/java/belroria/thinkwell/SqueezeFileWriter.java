/*
 * Builds squeeze job files from two templates. For each file in a movie directory, it fills the
 * per-source template with the file's base name and collects the result. It then splices the
 * collected entries into the group template's sources placeholder. Once 100 entries have been
 * collected they are written to one output and the list is cleared. Whatever is collected after
 * that goes to a second output, which gets everything when there are fewer than 100 files.
 */
package belroria.thinkwell;

import java.io.File;

import sb.util.SbFile;
import sb.util.SbStringList;
import sb.util.SbUtilities;

public class SqueezeFileWriter {

    /**
     * generate squeeze files for thinkwell convenience
     * 
     * @param args
     */
    public static void main(String[] args) {
        try {
            String squeeze_xml = new SbFile(
                    "/dev/local/belroria2/web/partners/thinkwell/squeeze_group2.sqz").getFileContents().toString("\n");
            String sourceXml = new SbFile("/dev/local/belroria2/web/partners/thinkwell/squeeze_source.xml")
                    .getFileContents().toString("\n");
            File movieDir = new File("/dev/thinkwell/expanded/disk3");
            File[] files = movieDir.listFiles();
            SbStringList sbl = new SbStringList();
            for (int i = 0; i < files.length; i++) {
                String f = files[i].getName();
                // Keeps only the text before the first dot, so "lesson.v2.flv" becomes "lesson".
                f = f.split("\\.")[0];
                String sx = SbUtilities.replaceSubString(sourceXml, "$$FILE$$", f);
                sbl.addElement(sx);

                // Fires once, on the 100th file (index 99); every later file accumulates for the
                // final write below.
                if (i == 99) {
                    String allSrc = sbl.toString("\n");
                    String out = SbUtilities.replaceSubString(squeeze_xml, "$$SOURCES_GOES_HERE$$", allSrc);
                    SbFile fileOut = new SbFile("/dev/local/belroria2/web/partners/thinkwell/squeeze_1.sqz");
                    fileOut.setFileContents(out);
                    fileOut.writeFileOut();
                    sbl.clear();
                }
            }
            // Runs even when the list is empty, for example with exactly 100 files, in which case
            // the placeholder is replaced by an empty string.
            String allSrc = sbl.toString("\n");
            String out = SbUtilities.replaceSubString(squeeze_xml, "$$SOURCES_GOES_HERE$$", allSrc);
            SbFile fileOut = new SbFile("/dev/local/belroria2/web/partners/thinkwell/squeeze_3.sqz");
            fileOut.setFileContents(out);
            fileOut.writeFileOut();
        } catch (Exception ex) {
            // Any failure is printed and ends the run, so files not yet written are skipped.
            ex.printStackTrace();
        }
    }
}

/*
 * Turns a tab-separated list into XML text: each line holds a page file name and a comma-separated
 * list of keys. The template file is read once, and each line's file name and key array are
 * rendered through it by the Velocity manager. Every result is printed to standard output.
 */
package belroria.inmh.link;

import belroria.util.VelocityTemplateFromStringManager;

import java.util.HashMap;
import java.util.Map;

import sb.util.SbFile;
import sb.util.SbUtilities;

public class RawToXml {

    public static void main(String[] args) {
        try {
            String[] data = new SbFile("/temp/links.txt").readFileIn().getArray();
            
            String xml = new SbFile("/dev/local/belroria2/src/java/belroria/inmh/link/HelpReferenceLink.vm").readFileIn().toString("\n");
            for(String line: data) {
                String file = SbUtilities.getToken(line,1,"\t");
                String keyLine = SbUtilities.getToken(line,2,"\t");
                
                
                // A plain split keeps any surrounding spaces, so "a, b" yields "a" and " b" as
                // keys.
                String[] keys = keyLine.split(",");
                                
                Map map = new HashMap();
                map.put("file", file);
                map.put("keys",keys);
                String xmlOut = VelocityTemplateFromStringManager.getInstance().processTemplate(xml, map);
                System.out.println(xmlOut);
            }
        } catch(Exception e) {
            // Any failure stops the whole run after printing the stack trace; lines already
            // printed stay printed.
            e.printStackTrace();
        }
    }
}

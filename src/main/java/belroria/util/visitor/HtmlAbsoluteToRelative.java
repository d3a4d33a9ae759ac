/*
 * Rewrites root-relative attribute values into paths relative to each file's depth, as an
 * HmFileVisitor run over a directory by main.
 */
package belroria.util.visitor;

import belroria.BelroRiaProperties;

import java.io.File;

import org.slf4j.LoggerFactory;

public class HtmlAbsoluteToRelative implements HmFileVisitor {

    public String processString(String rawIn, int depth) {
        String relative = "";
        // Depth 2 gives "../../", so src="/img/a.png" becomes src="../../img/a.png"; at depth 0
        // the leading slash is simply dropped.
        for (int i=0; i < depth; i++) {
            relative += "../";
        }

        String processed = rawIn.replaceAll("=\"/",  "=\"" + relative);  // " fix vim display
        processed = processed.replaceAll("= \"/",  "= \"" + relative);  // " fix vim display
        processed = processed.replaceAll("='/",  "='" + relative);
        processed = processed.replaceAll("= '/",  "= '" + relative);
        
        // Same rewrite for values written with an escaped quote, such as =\"/ inside a script
        // string.
        processed = processed.replaceAll("=\\\\\"/",  "=\\\\\"" + relative);  // \\" fix vim display
        
        return processed;
    }

    public static void main(String[] as) {

        try {
            // Exactly one argument, the root directory, is accepted.
            if (as.length != 1) {
                throw new Exception("must provide directory to process");
            }
            String dirToProcess = as[0];

            BelroRiaProperties.getInstance();

            HmFileVisitor visitor = new HtmlAbsoluteToRelative();

            FileVisitorManager vManager = new FileVisitorManager(visitor);
            vManager.processDirectory(new File(dirToProcess));

            LoggerFactory.getLogger(vManager.getClass()).info("Processing completed");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Replaces site-root links to a fixed set of pages with absolute addresses, as an HmFileVisitor
 * run over a directory by main.
 */
package belroria.util.visitor;

import belroria.BelroRiaProperties;

import java.io.File;

import org.slf4j.LoggerFactory;

public class HtmlLinkReplace implements HmFileVisitor {

    /**
     * Each pair maps a root-relative path prefix to the absolute address that replaces it.
     */
    String [][] _replacements = {
            { "/about.html", "http://tutor-site.example/about.html"},
            {   "/students_and_parents.html", "http://tutor-site.example/students_and_parents.html"},
            { "/educators.html", "http://tutor-site.example/educators.html"},
            { "/awards.html", "http://tutor-site.example/awards.html"},
            {   "/support.html", "http://tutor-site.example/support.html"},
            {   "/contact_info.html", "http://tutor-site.example/contact_info.html"},
            {   "/privacy_policy.html", "http://tutor-site.example/privacy_policy.html"},
            {   "/school_licenses.html", "http://tutor-site.example/school_licenses.html"},
            {   "/terms_of_use.html", "http://tutor-site.example/terms_of_use.html"},
            {   "/login.html", "http://tutor-site.example/login.html"},
            {   "/account_status.jsp", "http://tutor-site.example/account_status.jsp"},
            {   "/pressroom", "http://tutor-site.example/pressroom"},
            {   "/index.html", "http://tutor-site.example/index.html"}
    };
    
    /**
     * The result does not depend on depth; every file gets the same absolute addresses.
     */
    public String processString(String rawIn, int depth) {
      
        String relative = "";
        for (int i=0; i < depth; i++) {
            relative += "../";
        }

        String processed = rawIn;

        for (int i=0; i < _replacements.length; i++) {
            String s = _replacements[i][0];
            String v = _replacements[i][1];

            // Only values directly after =" or =' match, with no space allowed, and only the
            // prefix is swapped, so href="/pressroom/a.html" keeps /a.html after the new prefix.
            // Once replaced, a value starts with the absolute address, so later pairs no longer
            // match it.
            processed = processed.replaceAll("=\"" + s,  "=\"" + v);  // " fix vim display
            processed = processed.replaceAll("='" + s,  "='" + v);
        }
        return processed;
    }
    

    public static void main(String[] as) {

        try {
            // At least one argument is required; only the first, the directory to walk, is used.
            if (as.length <1) {
                throw new Exception("must provide directory to process");
            }
            String dirToProcess = as[0];

            BelroRiaProperties.getInstance();

            HmFileVisitor visitor = new HtmlLinkReplace();

            FileVisitorManager vManager = new FileVisitorManager(visitor);
            vManager.processDirectory(new File(dirToProcess));

            LoggerFactory.getLogger(vManager.getClass()).info("Processing completed");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

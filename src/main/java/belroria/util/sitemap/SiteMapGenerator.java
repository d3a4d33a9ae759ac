/*
 * Walks a directory tree and, for each .html file, parses the page with htmlparser and prints its
 * title and meta description. The constructor wires an HmFileVisitor into a
 * SiteMapFileVisitorManager, which reads each HTML file and calls the visitor, which calls
 * processHTML. processHTML keeps its results in instance fields and reuses one Parser, so one
 * generator handles one file at a time.
 */
package belroria.util.sitemap;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.util.visitor.FileVisitorManager;
import belroria.util.visitor.HmFileVisitor;

import java.io.File;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.visitors.NodeVisitor;

/** Process HTML Files
 * 
 *
 */
public class SiteMapGenerator {
    
    FileVisitorManager _fileVisitor;
    
    Parser _parser;
    
    public SiteMapGenerator() {
    	
        // Prints each page's title and description; the text comes back unchanged, so walking
        // the tree only reads files.
        HmFileVisitor vistor = new HmFileVisitor() {
            public String processString(String rawIn, int depth) {
                try {
                    return processHTML(rawIn);
                } catch (BelroRiaException e) {
                    // processString cannot throw checked exceptions, so parse errors are wrapped;
                    // SiteMapFileVisitorManager catches them, prints the trace and moves on to the
                    // next file.
                    throw new RuntimeException(e);
                }
            }
        };
        
        _fileVisitor = new SiteMapFileVisitorManager(vistor);
        _parser = new Parser();
        // htmlparser's feedback messages go to standard output.
        _parser.setFeedback(Parser.STDOUT);
    }
    
    public void addToSiteMap(File baseDir)
        throws Exception {
        
        _fileVisitor.processDirectory(baseDir);
    }
    
    
    Node root;
    String _title;
    String _desc;
    
    public String processHTML(String html)
        throws BelroRiaException {
        
        try {
            _parser.setInputHTML(html);
            
            NodeVisitor visitor = new NodeVisitor() {
                public void visitTag(Tag tag) {
                    
                    if (root == null)
                        root = tag;
                    
                    String name = tag.getTagName();
                    if (name.equalsIgnoreCase("title")) {
                        // If a page has several title tags the last one wins; a page without one
                        // prints null.
                        _title = tag.getChildren().asString();
                    } else if (name.equalsIgnoreCase("meta")) {
                        String d = tag.getAttribute("name");
                        if (d != null && d.equalsIgnoreCase("description")) {
                            _desc = tag.getAttribute("content");
                        }
                    }
                }
            };
            
            // Cleared before each parse so a value from the previous file does not carry over when
            // a page lacks a title or description.
            root = null;
            _title = null;
            _desc = null;
            _parser.visitAllNodesWith(visitor);
            System.out.println("Title: " + _title);
            System.out.println("Desc: " + _desc);

            return html;
        } catch (Exception e) {
            throw new BelroRiaException(e, "Error creating new HTML Parser");
        }
    }
    
    
    public static void main(String[] as) {
        try {
            SiteMapGenerator sGen = new SiteMapGenerator();
            
            // Walks every file under the configured BelroRia home directory.
            sGen.addToSiteMap(new File(BelroRiaProperties.getInstance().getBelroRiaHome()));
        } catch (Exception exp) {
            exp.printStackTrace();
        }        
        
    }
}

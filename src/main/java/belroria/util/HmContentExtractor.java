/*
 * Parses an HTML page, rewrites image and link tags during one pass over every tag, and returns
 * the markup of the div whose id is hm_content. The pass records that div in root and edits tags
 * in place, so the returned markup includes the rewritten attributes of tags inside it. The parser
 * and root are kept on the instance across calls.
 */
package belroria.util;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.util.ParserException;
import org.htmlparser.visitors.NodeVisitor;

public class HmContentExtractor  {
    
    Parser htmlParser = new Parser();
    Node root = null;
 
    
    public String extractContent(String html, final String baseDirectory) throws ParserException {
     
        // Cleared so that a page without the div throws, instead of returning the div from an
        // earlier call.
        root = null;
        
        htmlParser.setInputHTML(html);
        

        htmlParser.visitAllNodesWith(new NodeVisitor() {
            
            
            public void visitTag(Tag tag) {
                // Lower-casing makes tag matching ignore case, but the id value is compared
                // exactly.
                String tn = tag.getTagName().toLowerCase(); 

                if(tn.equals("div")) {
                    if(tag.getAttribute("id") != null) {
                        if(tag.getAttribute("id").equals("hm_content")) {
                            // If several divs match, the last one visited wins.
                            root = tag;
                        }
                    }
                }
                else if(tn.equals("img")) {                                        
                    if(tag.getAttribute("src") != null && !tag.getAttribute("src").startsWith("/")) {
                        // With src images/a.png and base help this gives help/images/a.png; paths
                        // starting with / are left as they are.
                        String nf = baseDirectory + "/" + tag.getAttribute("src");
                        tag.setAttribute("src", nf);
                    }
                }
                else if(tn.equals("a")) {
                    String url = tag.getAttribute("href");
                    boolean isHelpLink = (url != null && url.indexOf("void") == -1 &&
                            !url.equals("#"));
                    
                    if(isHelpLink) {
                        tag.setAttribute("href","#");
                        if(!url.startsWith("/")) {
                            // For example, href topic1.html becomes # with onclick
                            // doLoadResource('review','topics/topic1.html').
                            tag.setAttribute("onclick", "doLoadResource('review','topics/" + url +"')");
                        }
                        else {
                            tag.setAttribute("onclick", "window.open('" + url + "')");
                        }
                    }
                }
                
            }
        });

        if (root == null)
            throw new ParserException("No div with the id hm_content");

        String nodeHtml = root.toHtml();
        
        return nodeHtml;
    }
    
    private Node getDocumentNode(Node nl) {
        Node parent = nl;
      
        while (parent.getParent() != null) {
          parent = parent.getParent();
        }
        

        return parent;
      }    
}

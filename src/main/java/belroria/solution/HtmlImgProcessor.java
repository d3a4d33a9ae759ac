/*
 * Parses an HTML string with an htmlparser Parser and visits every tag, printing a line for each
 * img tag found, then returns the input string unchanged.
 */
package belroria.solution;

import belroria.BelroRiaException;

import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.visitors.NodeVisitor;

class HtmlImgProcessor {
    /**
     * One parser instance is shared by every HtmlImgProcessor, so each call replaces its input
     * before visiting.
     */
    static Parser htmlParser = new Parser();

    public String processHtml(String html) throws BelroRiaException {

        try {

            htmlParser.setInputHTML(html);
            NodeVisitor visitor = new NodeVisitor() {
                public String firstPText;
                public String toString() {
                    return firstPText;
                }
                public void visitTag(Tag tag) {
                    String tagName = tag.getTagName();
                    if (tagName.equalsIgnoreCase("img")) {
                        System.out.println("Image found");
                    }
                }
            };
            // Calls visitTag for each tag in the parsed input; tag names are compared ignoring
            // case.
            htmlParser.visitAllNodesWith(visitor);

            return html;
        }
        catch (Exception e) {
            // Any parse or visit failure is wrapped in BelroRiaException.
            throw new BelroRiaException(e, "Error creating INMH indexed document");
        }
    }
}

/*
 * Builds a direction sentence for a book-index URL by taking the book's text code from the URL
 * path, looking up that book's default category and filling it into a template. Any failure, such
 * as an unknown book or a short URL, is logged and gives an empty string.
 */
package belroria.lwl.context;

import belroria.BookInfo;
import belroria.BookInfoManager;
import belroria.BelroRiaLogger;
import belroria.util.VelocityTemplateFromStringManager;

import java.util.HashMap;
import java.util.Map;

/** Book Index Context for a student that is integrated via URL into LWL.
 *
 */
public class LWLContextBookindex extends LWLContext {
    
    public LWLContextBookindex(String type,String url) {
        super(type,url);
    }
    
    @Override
    public String getDirection() {
        try {
            // The text code is the last path segment with any query string cut off; when that
            // segment is an .html page, the segment before it is used instead, e.g.
            // ".../alg1/index.html?x=1" gives "alg1".
            String pieces[] = url.split("/");
            String textCode = pieces[pieces.length-1];
            textCode = textCode.split("\\?")[0];
            if(textCode.endsWith(".html")) {
                textCode = pieces[pieces.length-2];
            }
            BookInfo bookInfo = BookInfoManager.getInstance().getBookInfo(textCode);
            String category = bookInfo.getDefaultCategory();
            
            Map<String,String> map = new HashMap<String, String>();            
            map.put("category", category);
            // The engine replaces $category in the template with the looked-up category.
            String contextDirection = VelocityTemplateFromStringManager.getInstance().processTemplate(contentText,map);
            
            return contextDirection;            
        }
        catch(Exception e) {
            BelroRiaLogger.logMessage(e,"Error getting direction");
        }
        return "";
    }
    
    /**
     * Template for getDirection; $category is its only placeholder.
     */
    String contentText = "You can see how similar $category problems are solved.";
}

/*
 * Describes a video context: getDirection reads the video number from the URL, looks up that
 * video's group, and fills the group subject and the first video set's title into a template. It
 * also stores the number in _videoNum, which getUrl reads to build a "/video-help" path, so getUrl
 * relies on getDirection having run first on the same object.
 */
package belroria.lwl.context;

import belroria.BelroRiaLogger;
import belroria.sitemap.VideoUrlMap;
import belroria.thinkwell.VideoGroup;
import belroria.thinkwell.VideoNavigatorServlet;
import belroria.thinkwell.VideoSet;
import belroria.util.VelocityTemplateFromStringManager;

import java.util.HashMap;
import java.util.Map;

/** Video Context for a student that is integrated via URL into LWL.
 *
 */

public class LWLContextVideo extends LWLContext {
   
    /**
     * Set only by getDirection; until that call it holds null.
     */
    String _videoNum;
    
    @Override
    public String getDirection() {
        try {
            // The number is the text after the last "=", e.g. "...?video=10234" gives "10234"; a
            // URL with no "=" yields the whole URL.
            String pieces[] = url.split("=");
            _videoNum = pieces[pieces.length-1];

            VideoGroup group = VideoNavigatorServlet.createVideoGroupForVideo(_videoNum);
            
            String category = group.getSubject();
            // Only the first video set's title is shown, even when the group holds several.
            String title = group.getVideoSets().get(0).getTitle();
            
            
            Map<String,String> map = new HashMap<String, String>();
            
            map.put("category", category);
            map.put("title", title);
            
            String contextDirection = VelocityTemplateFromStringManager.getInstance().processTemplate(contentText,map);
            
            return contextDirection;
        }
        catch(Exception e) {
            BelroRiaLogger.logMessage(e,"Error getting video direction");
        }
        return "";
    }
    
    @Override
    public String getUrl() {
    	
    	// Replaces the stored URL with a path looked up from the video number.
    	String newUrl = "/video-help" + VideoUrlMap.getVideoUrlForNum(_videoNum);
    	return newUrl;
    }
    
    public LWLContextVideo(String type, String url) {
        super(type,url);
    }
    
    
    String contentText = "The student was viewing a $category video titled \"$title\".";
}

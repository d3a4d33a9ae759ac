package belroria.lwl.context;

/** Context for a student that is integrated via URL into LWL.
 *  
 *  Derived classes provide text verbiage for specific contexts.
 *  
 *
 */
public class LWLContext {
    String type;
    String url;
    
    /**
     * The base context gives no direction text. Subclasses override this to build a sentence from
     * the URL.
     */
    public String getDirection() {
        return "";
    }
    
    public String getUrl() {
    	return url;
    }
    
    public LWLContext(String type, String url) {
        this.type = type;
        this.url = url;
    }
}

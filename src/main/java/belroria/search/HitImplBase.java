package belroria.search;

import belroria.util.VelocityTemplateClassPathManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;

import sb.logger.SbLogger;
import sb.util.SbUtilities;

/** Base implementation of a hit, holding the title,
 *  summary, name, etc. taken from a Lucene document.
 */
public abstract class HitImplBase implements Hit {
    
    protected String title;
    protected String name;
    protected String url;
    protected String type;
    protected String summary;
    
    /** Create using a string representation
     * @param title page title
     * @param name: page name
     */
    public HitImplBase(String title, String name) {
        // Fields not passed here stay null. getSummary() still returns its fallback text.
        this.title = title;
        this.name = name;
    }
    
    /** Create instance basing on a Lucene created document
     * @param doc Lucene created object
     */
    public HitImplBase(Document doc) {
        // Fields absent from the document come back null.
        try {
            this.title = doc.get("title");
            this.name = doc.get("name");
            this.summary = doc.get("summary");
            this.type = doc.get("type");
        } catch (Exception e) {
        	SbLogger.postMessage(e);
        }
    }
    
    /** blank constructor
     */
    public HitImplBase() {
    }
       
    /** Get the title of the page
     * @return the title of the page.
     */
    public String getTitle() {
	    return title;
    }

    public void setTitle(String title) {
	    this.title = title;
    }

    /** Get the resource name from the doc
     * @return name
     */
    public String getName() {
	    return name;
    }

    public void setName(String name) {
	    this.name = name;
    }

    /** Get the url, usually same as name
     * 
     * @return url
     */
    public String getUrl() {
	    return url;
    }
    public String getUrlForEmbeddingInCollaboration() { return getUrl(); }
    
    /** Get he page summary
     * @return summary if stored in doc, 'no summary available' otherwise
     */
    public String getSummary() {
        // Null or whitespace-only summaries read as "No summary available".
        return (summary == null || summary.trim().length() == 0)?"No summary available":summary;
    
    }
    
    /** Return the html for this HIT, defaults to using its template
     * @return html for this HIT
     */
    public String getHtml() {
        try {
	        Map<String,Hit> mapData = new HashMap<String,Hit>();
	        mapData.put("hit", this);
	        // The template path comes from the runtime class name. For example,
	        // belroria.search.HitImplVideo gives belroria/search/HitImplVideo.vm on the class path.
	        String templateName = this.getClass().getName();
	        templateName = SbUtilities.replaceSubString(templateName, ".", "/");
	        templateName += ".vm";
	        String html = VelocityTemplateClassPathManager.getInstance().processTemplate(templateName, mapData);
	        return html;
        } catch (Exception e) {
            // Errors yield an empty string, so a caller never gets null here.
            SbLogger.postMessage("Error getting html from template","error",e);
            return "";
        }
        
    }
}

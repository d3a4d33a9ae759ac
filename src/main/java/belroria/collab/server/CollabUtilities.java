/*
 * Turns an equation embedded in a chat message into a stored session resource.
 * preProcessMessageTextForResources takes the text between "$$EQUATION" and the next "$$". A URL
 * body is fetched and saved as an image through CollabSessionResourceManager. Any other body is
 * treated as MathML: it passes through a Velocity template, is rendered by BelroriaJeuclid and
 * wrapped in an HTML template, and saveSessionResource inserts the row and returns its generated
 * id.
 */
package belroria.collab.server;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.collab.resource.CollabSessionResourceManager;
import belroria.jeuclid.BelroriaJeuclid;
import belroria.util.VelocityTemplateFromStringManager;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

import sb.util.SbFile;

/** Collaboration session persistent utilities
 *
 */
public class CollabUtilities {

    /** Check message for $$EQUATION and if found, create and store the equation
     *  session resource image
     *  
     * @param msg
     * @return resourceId if saved, else -1
     * @throws BelroRiaException
     */
    public static int preProcessMessageTextForResources(String msg) throws BelroRiaException {
        
        // A null message, like one without the marker, yields -1 and no resource.
        if(msg == null)
            return -1;
        
        try {
            int index;
            if ((index = msg.indexOf("$$EQUATION")) > -1) {
                // The marker is ten characters long, so the text starts at index + 10. Searching
                // for the closing "$$" from index + 1 skips the marker's own "$$" because the next
                // character there is "E"; for example, "$$EQUATION<math/>$$" gives "<math/>".
                // Without a closing "$$" the end index is -1, substring throws, and the catch
                // below records the failure.
                String mathMl = msg.substring(index + 10,
                        msg.indexOf("$$", index + 1));

                // An empty body, as in "$$EQUATION$$", skips saving and falls through to return -1
                // at the end.
                if (mathMl.length() > 0) {
                                                        
                    int resourceId=0;
                    if(mathMl.trim().startsWith("http://")) {
                        resourceId = CollabSessionResourceManager.getInstance().saveResource(mathMl);
                    }
                    else {
                        mathMl = prepareMathMl(mathMl);
                        String mathMlImage= BelroriaJeuclid.createBelroriaCollabEquationImage(mathMl);
                    
                        Map<String,Object> mapIn=new HashMap<String,Object>();
                        mapIn.put("mathMlImage", mathMlImage);
                        String template = new SbFile(BelroRiaProperties.getInstance().getBelroRiaHome() + "/src/java/belroria/jeuclid/equation_template.vm").getFileContents().toString("\n");
                        String equationHtml=VelocityTemplateFromStringManager.getInstance().processTemplate(template,mapIn);
                        
                        // The prepared MathML is stored as the source and the rendered HTML as
                        // resource_html. saveSessionResource returns -1 on its own failure, so
                        // that value can come back here.
                        resourceId = saveSessionResource(mathMl,equationHtml,"");
                    }
                    return resourceId;
                        
                }
            }   
            else {
                return -1;
            }        
        }
        catch(BelroRiaException hme) {
            throw hme;
        }
        catch(Exception e) {
            // The raw message and the error text are saved as a resource record before the wrapped
            // exception is thrown.
            e.printStackTrace();
            saveSessionResource(msg,"",e.getMessage());
            throw new BelroRiaException(e,"MathML Error: " + e.getMessage());
        }
        
        return -1;
    }
    
    /** Prepare MathML by running it through the mathml velocity template
     *   
     * @param mathMl
     * @return the processed MathML
     * @throws Exception
     */
    public static String prepareMathMl(String mathMl) throws Exception {
    	
        Map<String,Object> mapIn=new HashMap<String,Object>();
        mapIn.put("mathMl",mathMl);
        
       	
        // The template file is read from disk under the BelroRia home on every call.
        String template = new SbFile(BelroRiaProperties.getInstance().getBelroRiaHome() + "/src/java/belroria/jeuclid/mathml_template.vm").getFileContents().toString("\n");
        mathMl=VelocityTemplateFromStringManager.getInstance().processTemplate(template,mapIn);
        
    	return mathMl;
    }
    
  
    /** Save session resource meta information
     * 
     * @param source
     * @param path
     * @param message
     * @return the generated resource id, or -1 on error
     */
    public static int saveSessionResource(String source, String path, String message) throws BelroRiaException {
    	
        PreparedStatement stmt=null;
        ResultSet rs=null;
    	try {
    		// Inserts source, HTML and message only; no image column is set here, unlike
    		// CollabSessionResourceManager.saveResource.
    		String sql = "insert into RT_SESSION_RESOURCE(resource_source, resource_html, resource_message)" +
    				   "values(?,?,?)";
    		Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection();
    		stmt = conn.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
    		stmt.setString(1,source);
    		stmt.setString(2,path);
    		stmt.setString(3,message);
    		
    		int res = stmt.executeUpdate();
    		if(res != 1) {
                throw new BelroRiaException("Could not save resource information");
    		}
    		
    		rs = stmt.getGeneratedKeys();
    		int resourceId=0;
    		if (rs.next()) {
    			// Retrieve the auto generated key(s).
    			resourceId= rs.getInt(1);
    		}
    		else {
    			throw new RuntimeException("MYSQL : No generated keys.");
    		}
    		
    		stmt.close();    
    		
    		return resourceId;
    		
    	}
    	catch(Exception e) {
    	    LoggerFactory.getLogger(CollabUtilities.class).info("Error saving session resource",e);
    		return -1;
    	}
    	finally {
    	    SqlUtilities.releaseResources(rs, stmt, null);
    	}
    }

}

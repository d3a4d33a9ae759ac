/*
 * Resolves the last segment of a GET request's path to a collaboration session, stores that
 * session's location data as a URL-encoded JSON cookie, then redirects to the session URL.
 * Optional admin and name query parameters and a pid fragment are added to the redirect. Numeric
 * segments are built directly as a session id, "demo" creates a new session seeded from
 * "chat_demo_1", and any other segment is looked up as a human key.
 */
package belroria.collab;

import belroria.BelroRiaLogger;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sb.util.SbUtilities;

public class CollabChatServlet extends HttpServlet {
	
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        
    	String[] p = req.getRequestURI().split("/");
    	String humanKey = p[p.length-1];
        // A zero result sends the segment down the key-based branches below; a non-zero value such
        // as 42 builds the session straight from that id.
        int sid = SbUtilities.getInt(humanKey);
        
        try {
        	CollabSession collabSession=null;
        
        	String userName = req.getParameter("user");
        	if (sid == 0) {
        		if (humanKey.equals("demo")) {
        			collabSession = createNewDemoSession(userName);
        		} else  {
        			collabSession = CollabSession.lookupSession(humanKey);
        		}
        	} else {
        		collabSession = new CollabSession(sid);		
        	}
        	
        	CollabSession.CollabSessionData collabData = collabSession.getSessionLocationInfo();
        	collabData.setUser(userName);
            Cookie userCookie = new Cookie("hm_chat_load", 
            		URLEncoder.encode(collabData.getJson()));  // need to encode URL its going to be there...
            // Path "/" makes the cookie visible to every page on the host, not just this servlet's
            // path.
            userCookie.setPath("/");
            resp.addCookie(userCookie);

            String url = collabData.getUrl();
        	
        	// With admin "x" and name "Bob", this yields "?admin=x&name=Bob"; with neither, args
        	// stays empty and no "?" is added.
        	String args="";
            String admin = req.getParameter("admin");
            if (admin != null) {
            	args += "admin=" + URLEncoder.encode(admin, "UTF-8");
            }
        	
            String name = req.getParameter("name");
            if (name != null) {
            	if (args.length() > 0)
            		args += "&";
            	args += "name=" + URLEncoder.encode(name, "UTF-8");
            }
            if (args.length() > 0) {
            	args = "?" + args;
            }
            
            String solution = "";
            if (collabData.getPid() != null) {
            	solution = "#pid="+ collabData.getPid();
            }
            
            resp.sendRedirect(url + args + solution);
        }
        catch (Throwable e) {
        	BelroRiaLogger.logMessage(e, "Could not redirect to collaboration session");
            req.getRequestDispatcher("/collab/session_not_found.html").forward(req, resp);
        }
    }

	/**
	 * Creates a session with empty client id, id and guid at step 0, takes the human key after the
	 * colon of the returned "sid:key" string, and copies the records of the "chat_demo_1" session
	 * into it.
	 */
	private CollabSession createNewDemoSession(String user) throws Exception {
		String clientId = "";
		String id = "";
		String userName = user;
		String guid = "";
		int step = 0;
		String sessionName = CollabManager.getInstance().createNewCollabSession(clientId, id, userName, guid, step);
		CollabSession collabSession = CollabSession.lookupSession(sessionName.split(":")[1]);
		CollabSession demoSession = CollabSession.lookupSession("chat_demo_1");
		collabSession.addRecords(demoSession);

		return collabSession;
	}
    
}

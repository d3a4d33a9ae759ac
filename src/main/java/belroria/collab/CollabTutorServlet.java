/*
 * Single HTTP endpoint for collaboration requests; GET is handled exactly as POST. init() creates
 * the session watcher and tutor connection manager singletons. Each request is parsed first, then
 * given no-cache headers and checked against the security manager by remote address. It then goes
 * to the action that ActionFactory picks, which writes its own reply to the response writer. An
 * SbException becomes a JSON status reply chosen by the exception's subtype; an IOException is
 * only logged.
 */
package belroria.collab;

import belroria.BelroRiaException;
import belroria.collab.curse.ContainsProfanityException;
import belroria.collab.connection.TutorConnectionManager;
import belroria.collab.security.BelroRiaSecurityException;
import belroria.collab.server.action.ActionFactory;
import belroria.collab.server.action.CollabServerAction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.util.SbException;

/**
 * Tutor collaboration servlet.
 * 
 * 
 */
public class CollabTutorServlet extends HttpServlet {

    Logger _logger = LoggerFactory.getLogger(CollabTutorServlet.class);

    /**
     * Calling both getInstance() methods here starts their work when the servlet is initialised,
     * before any request arrives.
     */
    @Override
    public void init() throws ServletException {
        // start the background watchers of sessions and tutor requests
        CollabSessionWatcher.getInstance();
        TutorConnectionManager.getInstance();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        try { 
            // The parser is built before the headers are set and the security check runs, so a
            // parse failure that throws SbException reaches the client as a plain "error" status.
            CollabMessageMainPropertyParser messageProperties = new CollabMessageMainPropertyParser(req, res);
            
            
            
            res.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
            res.setHeader("Cache-Control","no-store, no-cache, must-revalidate");
            res.addHeader("Cache-Control", "post-check=0, pre-check=0");
            res.setHeader("Pragma","no-cache");


            // If this throws a BelroRiaSecurityException, the client gets the error-Security status
            // below.
            belroria.collab.security.SecurityManager.checkIfAllowed(req.getRemoteAddr());
            
            CollabServerAction collabAction = ActionFactory.getAction(messageProperties);
            
            collabAction.doAction(messageProperties,res.getWriter());        
            
            // Logged only after doAction returns normally; a failed request is logged by the catch
            // blocks instead.
            _logger.info(String.format("CollabTutorServlet: [%s] %s %s", 
                    messageProperties.getClientId(), messageProperties.getUserName(),messageProperties.getActionType()));
        }
        catch(IOException ioerror) {
            // No reply is written here, because the writer itself may be what failed.
            _logger.info("Error writing output:" + ioerror.toString());
        }
        catch(SbException sbe) {
            _logger.info("Error processing collaboration request",sbe);

            // send a status matching the kind of error
            try {
			// The subtype checks run in order and the first match wins; any other SbException
			// falls through to the generic "error".
			String status= null;
			if(sbe instanceof CollabExceptionSessionDoesNotExist){
				status = "error-NoSuchSession";
			}
			else if(sbe instanceof ContainsProfanityException){
			    status = "error-Profanity";
			}
			else if(sbe instanceof BelroRiaSecurityException) {
			    status = "error-Security";
			}
			else {
				status = "error";
			}
			// Only a BelroRiaException from building or rendering the reply is caught here; an
			// IOException from getWriter() leaves doPost.
			res.getWriter().write(new CollabSessionClientResponse(status,sbe.getMessage()).getJson());
            } catch(BelroRiaException hme) {
                hme.printStackTrace();
            }
            
        }
    }
}

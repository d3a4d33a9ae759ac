/*
 * Handles "connect": it registers the client with the collab session given by the tutor id and
 * announces the arrival unless the request is marked admin. It then posts a Facebook mini-feed
 * story about the client and writes a JSON reply holding the session's messages and the
 * connected-client count.
 */
package belroria.collab.server.action;

import belroria.BelroRiaException;
import belroria.collab.CollabManager;
import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabSession;
import belroria.collab.CollabSessionClient;
import belroria.collab.CollabSessionClientResponse;
import belroria.collab.CollabSessionManager;
import belroria.facebook.HmFaceBookManager;

import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.util.SbException;

public class ConnectAction extends BaseAction {

    static Logger _logger =LoggerFactory.getLogger(ConnectAction.class);
    
    /** Connect 
     * 
     */
	public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
	    
		CollabSession collabSession = CollabSessionManager.getInstance().getCollabSession(new Integer(messageProperties.getTutorId()));
		String isAdmin = messageProperties.getParameterValue("admin");

		try {
			// Only admin=true connects silently. A missing or other value saves the "Has just
			// connected!" system message with the client's location JSON.
			if(isAdmin == null || !isAdmin.equals("true")) {
				CollabManager.getInstance().saveMessageData(
	                messageProperties.getTutorId(),
	                messageProperties.getClientId(),
	                messageProperties.getUserName(),
	                BaseAction.makeSysMessage(messageProperties.getUserName(),"Has just connected!"),
	                messageProperties.getLocationJson(),null);
	        }
			
	        // The messages and the client count are read here, before registerOrReregisterClient
	        // runs below.
	        CollabSessionClientResponse clientResponse = new CollabSessionClientResponse("OK",collabSession.getAllMessages());
	        clientResponse.setClientId(messageProperties.getClientId());
	        clientResponse.setNumConnectedClients(collabSession.getAllClients().size());
	        
	        CollabSessionClient client = collabSession.registerOrReregisterClient(messageProperties.getClientId(),null);
	        
	        // publish connection mini-feed story about this user
	        HmFaceBookManager.getInstance().sendMiniFeedStoryAboutUser(client);
	        
	        writer.write(clientResponse.getJson());      
		} catch(Exception e) {
			// Any failure in the steps above, including writing the reply, is wrapped with the
			// message "Error connecting to session".
			throw new BelroRiaException(e,"Error connecting to session");
		}
	}
	

}

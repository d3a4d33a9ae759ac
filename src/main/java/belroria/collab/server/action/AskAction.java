/*
 * Handles the "ask" action. It requires a guid, picks the collab session to join and replies "OK:"
 * followed by the client id and the session string. An explicit sid_key joins that existing
 * session; otherwise CollabManager finds or creates a session for this client from the login info,
 * guid and step.
 */
package belroria.collab.server.action;

import belroria.collab.CollabManager;
import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabSessionKey;

import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.util.SbException;
import sb.util.SbUtilities;

public class AskAction extends BaseAction {

    static Logger _logger =LoggerFactory.getLogger(AskAction.class);
    
    /** Ask for Tutor, connecting to the session named by 'sid_key'
     *  or to an existing/new session for this client.
     */
	public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
	    
        String guid = messageProperties.getParameterValue("guid");
        if(guid == null) {
            throw new SbException("guid must be specified");
        }
        // The step value is passed through to session creation below.
        int step = SbUtilities.getInt(messageProperties.getParameterValue("step"));
	    
		writer.write("OK:" + messageProperties.getClientId() + ":" + requestForTutor(messageProperties,guid,step,messageProperties.getUserName()));
	}
	
	protected String requestForTutor(CollabMessageMainPropertyParser messageProperties,String guid, int step, String userName) throws SbException {
	    
		String sidToConnect = null;
		String loginInfo = messageProperties.getLoginInfo();
		
		// A sid_key that is null, empty or the literal text "null" counts as absent.
		String sidKey = messageProperties.getParameterValue("sid_key");
		
		// if sidKey is specified explicitly, connect to that session
		if(sidKey != null && !sidKey.equals("null") && sidKey.length() != 0) {
		    
		    // The session string here is "sid:key", so client "c1" joining session 42 with key
		    // "abc" gets the reply "OK:c1:42:abc".
		    sidToConnect = CollabSessionKey.lookupSessionId(sidKey) + ":" + sidKey;
		}
		else {
		    // create new one
		    String id = SbUtilities.getToken(URLDecoder.decode(loginInfo),1,  ":");
		    // The login info is URL-decoded with the platform default charset, unlike the UTF-8
		    // decoding in AskRttBackgroundAction, before its first ":"-separated token is taken as
		    // the id.
		    sidToConnect = CollabManager.getInstance().getOrCreateNewCollabSession(messageProperties.getClientId(),id,userName,guid,step);
		}
		
		return sidToConnect;
		
    }
	

}

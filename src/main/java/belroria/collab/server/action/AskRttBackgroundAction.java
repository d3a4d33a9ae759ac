/*
 * Handles "rtt_ask_background": it links a live-tutor request to a collab session for a background
 * desktop user and posts a system greeting into that session. doAction stores the rtt_request id
 * in a field and then calls requestForTutor, which reads it. The session is either the one given
 * by curr_sid or a new one created without guid or step. The reply is "OK:", the client id and the
 * "sid:key" session string.
 */
package belroria.collab.server.action;

import belroria.BelroRiaException;
import belroria.collab.CollabManager;
import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabSessionKey;
import belroria.collab.connection.TutorConnectionManager;

import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.util.SbException;
import sb.util.SbUtilities;

public class AskRttBackgroundAction extends BaseAction {

    static Logger _logger =LoggerFactory.getLogger(AskAction.class);
    /**
     * Set by doAction before requestForTutor reads it. ActionFactory makes a new instance per
     * request, so the value does not carry over between requests.
     */
    int rttRequest;
    
    /** connect backgrond desktop message user to tutor
     */
    @Override
	public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {

        // A missing or zero rtt_request is rejected before any session work.
        this.rttRequest = SbUtilities.getInt(messageProperties.getParameterValue("rtt_request"));
        if(rttRequest == 0) {
            throw new BelroRiaException("'rtt_request' must be specifed");
        }
        
        // there is no guid or step for RTT background
	    String guid=null;
	    int step=-1;
        
		writer.write("OK:" + messageProperties.getClientId() + ":" + requestForTutor(messageProperties,guid,step,messageProperties.getUserName()));
	}
	
	protected String requestForTutor(CollabMessageMainPropertyParser messageProperties,String guid, int step, String userName) throws SbException {
        
	    try {
    		String sidToConnect = null;
    		String loginInfo = messageProperties.getLoginInfo();
            
    		int currSid = SbUtilities.getInt(messageProperties.getParameterValue("curr_sid"));
    		// A curr_sid of 0 means there is no session yet. The new session string is "sid:key",
    		// so its first token is parsed back into currSid for the message saved below.
    		if(currSid == 0) {
        		// create new background process and use that
        		String id = SbUtilities.getToken(URLDecoder.decode(loginInfo,"UTF-8"),1,  ":");
        		sidToConnect = CollabManager.getInstance().getOrCreateNewCollabSession(messageProperties.getClientId(),id,userName,guid,step);
                currSid = SbUtilities.getInt(SbUtilities.getToken(sidToConnect,1,":"));
    		}
    		else {
    		    // For an existing session, the same "sid:key" form is rebuilt from the stored key.
    		    sidToConnect = currSid + ":" + CollabSessionKey.lookupSessionKey(currSid);
    		}

    		// The second token is the session key that the RTT request is tied to.
    		String sessionKey = SbUtilities.getToken(sidToConnect,2,":");
    		
    		TutorConnectionManager.getInstance().setTutorRequestBackgroundSession(rttRequest,sessionKey);
    		
    		// add message alerting user of connection
    		String msg = "Your Live Help request is active.  Please try to state your question as clearly as possible.  A real tutor will be with you shortly.  Here are a couple " +
    				" of <a href='#' onclick='showTutorRttHints();return false'>helpful hints</a> to get you started."; 
    		String msgFrom="Live Help";
    		// makeSysMessage only adds the "$SYS$" prefix; the message is saved under currSid with
    		// "Live Help" as the sender.
    		msg = BaseAction.makeSysMessage(messageProperties.getUserName(),msg);
    		CollabManager.getInstance().saveMessageData(currSid,messageProperties.getClientId(),msgFrom,msg,null, null);

    		return sidToConnect;
	    }
	    catch(Exception e) {
	        // Every failure in the steps above becomes this one message, and the cause is not
	        // attached.
	        throw new BelroRiaException("Error adding message to RTT background session");
	    }
    }
	

}

/*
 * Sends an invitation to the session named by 'sid' to the address in 'email', with the optional
 * text 'msg'. It answers OK with the text that CollabManager.inviteToChat returns.
 */
package belroria.collab.server.action;

import belroria.BelroRiaException;
import belroria.collab.CollabManager;
import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabSessionClientResponse;
import belroria.collab.CollabSessionManager;

import java.io.IOException;
import java.io.Writer;

import sb.util.SbException;

public class InviteAction extends BaseAction {

    /** Send an email invitation to the session to 'email', with the text 'msg'
     */
    public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
        String email = messageProperties.getParameterValue("email");
        // A missing 'email' and an empty one are both rejected before any session lookup.
        if(email == null || email.length() == 0) {
            throw new BelroRiaException("'email' must be specified");
        }
        CollabSessionManager.getInstance().getCollabSession(new Integer(messageProperties.getTutorId()));
        // 'msg' is passed on as read, so it can be null.
        String result = CollabManager.getInstance().inviteToChat(messageProperties.getTutorId(), email, messageProperties.getParameterValue("msg"));
        writer.write(new CollabSessionClientResponse(OK,result).getJson());
    }
}

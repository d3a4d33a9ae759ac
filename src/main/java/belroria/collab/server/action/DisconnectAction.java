/*
 * Takes a client out of the session named by parameter 'sid'. Unless the request carries
 * admin=true, a system message 'Has disconnected' is first saved to the session under the user's
 * name. Then the client id is removed and an OK answer is written.
 */
package belroria.collab.server.action;

import belroria.BelroRiaException;
import belroria.collab.CollabManager;
import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabSession;
import belroria.collab.CollabSessionClientResponse;
import belroria.collab.CollabSessionManager;

import java.io.IOException;
import java.io.Writer;

import sb.util.SbException;

public class DisconnectAction extends BaseAction {

    /** Disconnect the client from the session
     */
    public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
        CollabSession collabSession = CollabSessionManager.getInstance().getCollabSession(new Integer(messageProperties.getTutorId()));
        String isAdmin = messageProperties.getParameterValue("admin");

        try {
            // Any other value of 'admin', or no value at all, counts as a normal user. An admin
            // disconnect therefore leaves no notice.
            if(isAdmin == null || !isAdmin.equals("true")) {
                CollabManager.getInstance().saveMessageData(
                    messageProperties.getTutorId(),
                    messageProperties.getClientId(),
                    messageProperties.getUserName(),
                    BaseAction.makeSysMessage(messageProperties.getUserName(),"Has disconnected"),
                    messageProperties.getLocationJson(),null);
            }
            // Removal comes after the notice, so the notice is saved while the client is still in
            // the session.
            collabSession.removeClient(messageProperties.getClientId());

            writer.write(new CollabSessionClientResponse(OK,"Disconnected").getJson());
        } catch(Exception e) {
            throw new BelroRiaException(e,"Error disconnecting from session");
        }
    }
}

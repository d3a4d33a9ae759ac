/*
 * Answers a client's poll of the session named by 'sid' with the messages added since its last
 * poll. The client is registered, or registered again, under its id and user name. Its pending
 * changes are copied and the pending list is cleared. The copy then goes out in an OK answer with
 * the client id and the count of connected clients.
 */
package belroria.collab.server.action;

import belroria.BelroRiaException;
import belroria.collab.CollabMessageContext;
import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabSession;
import belroria.collab.CollabSessionClient;
import belroria.collab.CollabSessionClientResponse;
import belroria.collab.CollabSessionManager;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import sb.util.SbException;

public class PollAction extends BaseAction {

    /** Answer the messages added to the session since the client's last poll
     */
    public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
        CollabSession collabSession = CollabSessionManager.getInstance().getCollabSession(new Integer(messageProperties.getTutorId()));

        try {
            CollabSessionClient client = collabSession.registerOrReregisterClient(messageProperties.getClientId(),messageProperties.getUserName());
            // Copying first keeps the answer filled even if getNewChanges hands back the same list
            // that clearChanges empties.
            List<CollabMessageContext> changes = new ArrayList<CollabMessageContext>(client.getNewChanges());
            client.clearChanges();
            // record the time of this poll
            client.setLastUpdate(client.getLastUpdate());

            CollabSessionClientResponse clientResponse = new CollabSessionClientResponse(OK,changes);
            clientResponse.setClientId(messageProperties.getClientId());
            clientResponse.setNumConnectedClients(collabSession.getAllClients().size());
            writer.write(clientResponse.getJson());
        } catch(Exception e) {
            // Any failure is rethrown as BelroRiaException, including a write error from the
            // writer.
            throw new BelroRiaException(e,"Error polling session");
        }
    }
}

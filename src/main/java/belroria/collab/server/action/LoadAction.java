/*
 * Answers a client with every message the session named by 'sid' holds, together with its client
 * id and the number of connected clients.
 */
package belroria.collab.server.action;

import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabSession;
import belroria.collab.CollabSessionClientResponse;
import belroria.collab.CollabSessionManager;

import java.io.IOException;
import java.io.Writer;

import sb.util.SbException;

public class LoadAction extends BaseAction {

    /** Answer the stored messages of the session
     */
    public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
        CollabSession collabSession = CollabSessionManager.getInstance().getCollabSession(new Integer(messageProperties.getTutorId()));

        // Unlike PollAction, this action neither registers the client nor clears its pending
        // changes.
        CollabSessionClientResponse clientResponse = new CollabSessionClientResponse(OK,collabSession.getAllMessages());
        clientResponse.setClientId(messageProperties.getClientId());
        clientResponse.setNumConnectedClients(collabSession.getAllClients().size());
        writer.write(clientResponse.getJson());
    }
}

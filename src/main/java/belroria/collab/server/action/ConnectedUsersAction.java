/*
 * Answers a collaboration client with the list of clients connected to the session named by
 * parameter 'sid'. Each client becomes a JSON object {clientId, name}. The array is rendered to a
 * string and sent as the message of an OK response, so the client has to parse that message a
 * second time.
 */
package belroria.collab.server.action;

import belroria.BelroRiaException;
import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabSession;
import belroria.collab.CollabSessionClient;
import belroria.collab.CollabSessionClientResponse;
import belroria.collab.CollabSessionManager;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONObject;

import sb.util.SbException;

public class ConnectedUsersAction extends BaseAction {

    /** Answer the clients connected to the session, as a JSON array of {clientId, name} in the message
     */
    public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
        CollabSession collabSession = CollabSessionManager.getInstance().getCollabSession(new Integer(messageProperties.getTutorId()));

        try {
            JSONArray users = new JSONArray();
            for(CollabSessionClient client: collabSession.getAllClients()) {
                JSONObject user = new JSONObject();
                user.put("clientId", client.getId());
                user.put("name", client.getName());
                users.put(user);
            }
            // The users array goes in as text in the message field, not as the response's messages
            // list.
            CollabSessionClientResponse clientResponse = new CollabSessionClientResponse(OK,users.toString());
            clientResponse.setClientId(messageProperties.getClientId());
            // The count equals the number of objects listed, so three clients give
            // numConnectedClients 3.
            clientResponse.setNumConnectedClients(users.length());
            writer.write(clientResponse.getJson());
        } catch(Exception e) {
            throw new BelroRiaException(e,"Error getting connected users");
        }
    }
}

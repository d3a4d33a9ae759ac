/*
 * Ends the collaboration session given by parameter 'sid'. The session is looked up through
 * CollabSessionManager, removed there, and the client then gets an OK answer.
 */
package belroria.collab.server.action;

import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabSession;
import belroria.collab.CollabSessionClientResponse;
import belroria.collab.CollabSessionManager;

import java.io.IOException;
import java.io.Writer;

import sb.util.SbException;

public class DeleteCollabSessionAction extends BaseAction {

    /** Remove the session from the active sessions and mark it inactive
     */
    public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
        CollabSession collabSession = CollabSessionManager.getInstance().getCollabSession(new Integer(messageProperties.getTutorId()));
        // Removal takes the session object, so the lookup by id has to come first.
        CollabSessionManager.getInstance().removeCollabSession(collabSession);
        writer.write(new CollabSessionClientResponse(OK,"Session deleted").getJson());
    }
}

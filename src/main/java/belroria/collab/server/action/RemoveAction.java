/*
 * Ends the collaboration session named by the message's tutor id. CollabManager removes its stored
 * data, then CollabSessionManager drops the session from its active sessions, and a JSON OK is
 * written.
 */
package belroria.collab.server.action;

import belroria.collab.CollabManager;
import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabSession;
import belroria.collab.CollabSessionClientResponse;
import belroria.collab.CollabSessionManager;

import java.io.IOException;
import java.io.Writer;

import sb.util.SbException;

public class RemoveAction extends BaseAction {

    /** Remove the session and its messages from the database
     */
    public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
        // The session object is fetched before removeSession runs, and it is this object that the
        // next step removes from the active set.
        CollabSession collabSession = CollabSessionManager.getInstance().getCollabSession(new Integer(messageProperties.getTutorId()));
        CollabManager.getInstance().removeSession(messageProperties.getTutorId());
        CollabSessionManager.getInstance().removeCollabSessionAsActive(collabSession);
        writer.write(new CollabSessionClientResponse(OK,"Session removed").getJson());
    }
}

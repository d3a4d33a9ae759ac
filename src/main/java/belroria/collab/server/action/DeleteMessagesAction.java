/*
 * Clears every stored message of the session given by parameter 'sid' and answers OK with a fixed
 * text.
 */
package belroria.collab.server.action;

import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabSession;
import belroria.collab.CollabSessionClientResponse;
import belroria.collab.CollabSessionManager;

import java.io.IOException;
import java.io.Writer;

import sb.util.SbException;

public class DeleteMessagesAction extends BaseAction {

    /** Delete all messages of the session
     */
    public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
        CollabSession collabSession = CollabSessionManager.getInstance().getCollabSession(new Integer(messageProperties.getTutorId()));
        // Unlike DeleteCollabSessionAction, this does not remove the session itself from
        // CollabSessionManager.
        collabSession.removeAllMessages();
        writer.write(new CollabSessionClientResponse(OK,"Messages deleted").getJson());
    }
}

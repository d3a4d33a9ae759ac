package belroria.collab.server.action;

import belroria.BelroRiaException;
import belroria.collab.CollabManager;
import belroria.collab.CollabMessageContext;
import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabSession;
import belroria.collab.CollabSessionClientResponse;
import belroria.collab.CollabSessionManager;
import belroria.collab.server.CollabUtilities;

import java.io.IOException;
import java.io.Writer;

import sb.util.SbException;

public class SaveAction extends BaseAction {

    /** Save the message 'msg' (with its 'location' and 'pointer') and pass it on to the other
     *  clients of the session. An equation in the message is stored as a session resource, whose
     *  id (-1 if none) is the answer's message.
     */
    public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
        String msg = messageProperties.getParameterValue("msg");
        if(msg == null) {
            throw new BelroRiaException("'msg' must be specified");
        }
        int sid = messageProperties.getTutorId();
        CollabSession collabSession = CollabSessionManager.getInstance().getCollabSession(new Integer(sid));
        String pointer = messageProperties.getParameterValue("pointer");

        int resourceId = CollabUtilities.preProcessMessageTextForResources(msg);
        CollabManager.getInstance().saveMessageData(sid, messageProperties.getClientId(), messageProperties.getUserName(),
                msg, messageProperties.getLocationJson(), pointer);
        try {
            CollabMessageContext context = new CollabMessageContext(sid, System.currentTimeMillis(), messageProperties.getLocationJson(),
                    msg, messageProperties.getUserName(), pointer);
            context.setExcludeClient(messageProperties.getClientId());
            collabSession.addNewMessage(context);
        } catch(Exception e) {
            throw new BelroRiaException(e,"Error adding message to session");
        }
        writer.write(new CollabSessionClientResponse(OK,String.valueOf(resourceId)).getJson());
    }
}

/*
 * Ties a pending live tutor request to a session. After checking 'rtt_request' and 'guid', it lets
 * the inherited requestForTutor pick the session id and records that session against the request
 * in TutorConnectionManager. It replies in plain text rather than JSON.
 */
package belroria.collab.server.action;

import belroria.BelroRiaException;
import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.connection.TutorConnectionManager;

import java.io.IOException;
import java.io.Writer;

import sb.util.SbException;
import sb.util.SbUtilities;

public class RTTAskAction extends AskAction {

    /** Ask a live tutor for the request 'rtt_request', connecting it to the session of this
     *  solution ('guid', 'step') or to the session named by 'sid_key'
     */
    @Override
    public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
        int rttRequest = SbUtilities.getInt(messageProperties.getParameterValue("rtt_request"));
        // Zero is taken as not given, so request id 0 can never be used here.
        if(rttRequest == 0) {
            throw new BelroRiaException("'rtt_request' must be specifed");
        }
        String guid = messageProperties.getParameterValue("guid");
        if(guid == null) {
            throw new SbException("guid must be specified");
        }
        int step = SbUtilities.getInt(messageProperties.getParameterValue("step"));

        String sidToConnect = requestForTutor(messageProperties,guid,step,messageProperties.getUserName());
        // Only token 2 of the ':'-separated session id, as SbUtilities.getToken numbers them, is
        // stored with the request.
        TutorConnectionManager.getInstance().setTutorRequestBackgroundSession(rttRequest,SbUtilities.getToken(sidToConnect,2,":"));

        writer.write("OK:" + messageProperties.getClientId() + ":" + sidToConnect);
    }
}

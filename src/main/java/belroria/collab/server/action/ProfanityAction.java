/*
 * Screens the 'text' parameter for profanity. A missing text and a text that ProfanityManager
 * rejects each end in an exception, and only text that passes gets an OK JSON reply.
 */
package belroria.collab.server.action;

import belroria.BelroRiaException;
import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabSessionClientResponse;
import belroria.collab.curse.ContainsProfanityException;
import belroria.collab.curse.ProfanityManager;

import java.io.IOException;
import java.io.Writer;

import sb.util.SbException;

public class ProfanityAction extends BaseAction {

    /** Check the text in 'text' for profanity, answering OK if it is clean
     */
    public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
        String text = messageProperties.getParameterValue("text");
        if(text == null) {
            throw new BelroRiaException("'text' must be specified");
        }
        // When verifyText returns false the text failed the check; the exception replaces any
        // reply, so nothing is written to the writer.
        if(!ProfanityManager.getInstance().verifyText(text)) {
            throw new ContainsProfanityException();
        }
        writer.write(new CollabSessionClientResponse(OK,"Text is clean").getJson());
    }
}

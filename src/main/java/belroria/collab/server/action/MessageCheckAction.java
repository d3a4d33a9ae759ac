package belroria.collab.server.action;

import belroria.collab.CollabMessageMainPropertyParser;

import java.io.IOException;
import java.io.Writer;

import sb.util.SbException;

public class MessageCheckAction extends BaseAction {

    /** Answer the client's other sessions with messages newer than 'last_update' (millis)
     */
    public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
        long lastUpdate = 0;
        try {
            lastUpdate = Long.parseLong(messageProperties.getParameterValue("last_update"));
        } catch(NumberFormatException nfe) {
            // no or bad 'last_update': nothing to check
        }
        writer.write(checkForNewMessages(messageProperties,lastUpdate).getJson());
    }
}

/*
 * Contract every collab action implements: doAction handles one parsed message and writes its
 * reply to the given writer, with the shared Constants inherited.
 */
package belroria.collab.server.action;

import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.Constants;

import java.io.IOException;
import java.io.Writer;

import sb.util.SbException;

public interface CollabServerAction extends Constants {

	void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException;

}

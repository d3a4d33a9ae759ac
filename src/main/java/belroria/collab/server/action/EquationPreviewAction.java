/*
 * Renders MathML from parameter 'mathml' to an image for a session preview. The text is prepared
 * by CollabUtilities and passed to BelroriaJeuclid, and the returned image path is sent as the
 * message of an OK answer.
 */
package belroria.collab.server.action;

import belroria.BelroRiaException;
import belroria.collab.CollabMessageMainPropertyParser;
import belroria.collab.CollabSessionClientResponse;
import belroria.collab.server.CollabUtilities;
import belroria.jeuclid.BelroriaJeuclid;

import java.io.IOException;
import java.io.Writer;

import sb.util.SbException;

public class EquationPreviewAction extends BaseAction {

    /** Render the MathML in 'mathml' to a PNG image, answering the image's path under the web base
     */
    public void doAction(CollabMessageMainPropertyParser messageProperties, Writer writer) throws SbException, IOException {
        String mathMl = messageProperties.getParameterValue("mathml");
        // Only a missing parameter is rejected here; an empty string still goes on to rendering.
        if(mathMl == null) {
            throw new BelroRiaException("'mathml' must be specified");
        }
        String imagePath = null;
        try {
            imagePath = BelroriaJeuclid.createBelroriaCollabEquationImage(CollabUtilities.prepareMathMl(mathMl));
        } catch(Exception e) {
            // A rendering failure keeps its own message after the 'MathML Error: ' prefix.
            throw new BelroRiaException(e,"MathML Error: " + e.getMessage());
        }
        writer.write(new CollabSessionClientResponse(OK,imagePath).getJson());
    }
}

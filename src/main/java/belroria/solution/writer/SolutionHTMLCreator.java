package belroria.solution.writer;

import belroria.BelroRiaException;
import belroria.solution.SolutionParts;

/**
 * Renders a stored solution into HTML parts using a tutor. Implemented by
 * SolutionHTMLCreatorIimplVelocity (Velocity templates) and SolutionHTMLCreatorImplJSP (fetches
 * the tutor page from the web server).
 */
public interface SolutionHTMLCreator {

    /**
     * Render the solution with this GUID.
     * 
     * @param tutorProps the tutor templates and settings to use
     * @param guid the solution's GUID
     * @return the main HTML and optional data of the rendered solution
     */
    SolutionParts getSolutionHTML(TutorProperties tutorProps, String guid) throws BelroRiaException;

    /** Release the resources held by this creator */
    void close();
}

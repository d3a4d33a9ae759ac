/*
 * Serves stored collab resource images over HTTP. service reads the resource_id request parameter,
 * fetches that row's image bytes through the CollabSessionResourceManager singleton and writes
 * them to the response as PNG. Any failure, including an unset id or an unknown resource, reaches
 * the container as a ServletException that wraps the cause.
 */
package belroria.collab.resource;

import belroria.BelroRiaException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sb.util.SbUtilities;

/** Serve up Image resources to a collab session/connection
 *
 */
public class CollabResourceServlet extends HttpServlet {

    byte [] _byteImage;
    
    @Override
    public void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        
        try {
            res.setContentType("image/png");
            int resourceId = SbUtilities.getInt(req.getParameter("resource_id"));
            
            // An id of zero counts as not set; the exception thrown here is caught just below and
            // wrapped like any other failure.
            if(resourceId == 0)
                throw new BelroRiaException("'resource_id' must be set");
            
            res.getOutputStream().write(CollabSessionResourceManager.getInstance().getResourceImage(resourceId));
        }
        catch(Exception e) {
            throw new ServletException("Could not retieve resource", e);
        }
    }
}

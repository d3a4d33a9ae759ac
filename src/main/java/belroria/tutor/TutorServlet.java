/*
 * Serves tutor pages by forwarding every GET to one fixed AJAX template; the last segment of the
 * request URI is taken as the problem index but is only printed after the forward.
 */
package belroria.tutor;

import belroria.BelroRiaLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TutorServlet extends HttpServlet {
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // For /tutor/abc/42 the split gives "", "tutor", "abc", "42", so problemIndex is "42".
        String[] url = req.getRequestURI().split("/");
        String problemIndex = url[url.length-1];
                        
        try {
            req.getRequestDispatcher("/tutor_templates/tutor_ajax/index.html").forward(req, resp);
        } catch (Exception e) {
            BelroRiaLogger.logMessage(e, "Could not redirect to collaboration session");
            // An error status can only be sent while the response is uncommitted.
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
                
        System.out.println("Loading solution: " + problemIndex);
        
    }
}

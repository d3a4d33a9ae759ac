/*
 * Records visitor tracking hits in the log and answers with "OK". A request with type=index logs a
 * home-page visit together with the js parameter. A request without type must carry a non-empty
 * pid. Its id, client IP address, pid and ads values are then written as one log line.
 */
package belroria.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Servlet to handle Belroria requests for log
 * 
 *
 */
public class BelroriaTracker extends HttpServlet {
    
    Logger _logger = LoggerFactory.getLogger(BelroriaTracker.class);
    
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        
        String type=req.getParameter("type");
        
        // Any type other than "index" logs nothing but still gets the "OK" reply.
        if(type!=null) {
            if (type.equals("index")) {
                String jsEnabled = req.getParameter("js");
                _logger.info("Home Page Visit: JavaScript=" + jsEnabled);
            }
        }
        else {
            String pid = req.getParameter("pid");
            // A missing or empty pid returns before "OK" is written, so the response body is
            // empty.
            if(pid==null || pid.length()==0)
                return;
            
            String id=req.getParameter("id");
            String ads = req.getParameter("ads");
            
            saveTrackingData(id,req.getRemoteAddr(),pid,ads);
        }
        res.getWriter().write("OK");
    }

    private void saveTrackingData(String id, String ipAddress, String pid, String ads) {
        // Fields are tab-separated on one line, and an absent parameter appears as "null".
        _logger.info(id+"\t"+ipAddress+"\t"+pid+"\t"+ads);
    }
}

/*
 * Startup servlet: on init it makes BelroRiaProperties load its data source object and logs
 * completion. On the first init only, it also stores the time and registers a BelroRiaLogListener
 * with SbLogger. Each request then prints that stored time as HTML.
 */
package belroria;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import sb.logger.SbLogger;

/**
 * BelroRiaInitializationServlet is initialized by the server at startup and
 * performs the startup duties for BelroRia.
 */
public class BelroRiaInitializationServlet extends HttpServlet {


    static String __initedwhen = null;
    
    @Override
    public void init(ServletConfig arg0) throws ServletException {
        // This must come first so the inherited config accessors work.
        super.init(arg0);

        // Load BelroRiaProperties and its data source early in the process.
        try {
            BelroRiaProperties.getInstance().getDataSourceObject();
        } catch (Exception ex) {
            // A failure here is only printed, and startup carries on.
            ex.printStackTrace();
        }

        Logger logger = Logger.getLogger(getClass().getName());        
        logger.info("Belroria Server Initialization complete!");
                
        // __initedwhen is static, so this guard stops a repeated init in the same class loader
        // from registering a second listener.
        if (__initedwhen == null) {
            __initedwhen = new Date().toString();
            SbLogger.addLogListener(new BelroRiaLogListener());
            SbLogger.postMessage("Belroria Servlet Initialized");
        }
    }
       

    @Override
    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        
        res.setContentType("text/html");
        PrintWriter pw = res.getWriter();
        pw.write("Belroria Servlet Initialized: " + __initedwhen);
    }
}

/*
 * Serves every GET and POST by forwarding to the JSP named in the page parameter. Before
 * forwarding it can load the Solution named by the index parameter into the "solution" request
 * attribute. init loads BelroRiaProperties from the PropertyFile init parameter and touches the
 * data source so that problems appear at startup. isForwardablePath normalizes the page path and
 * refuses one that climbs above the web root or starts in WEB-INF or META-INF, and any failure
 * forwards to /hm_errorpage.jsp.
 */
package belroria;

import belroria.solution.Solution;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sb.util.SbException;
import sb.util.SbMessage;

/** Specialized servlet
 * 
 *
 */
public class BelroRiaServlet extends HttpServlet {

    
    public void init() {
        try {
            ServletConfig configParams = getServletConfig();
            String sPropertyFile = configParams.getInitParameter("PropertyFile");
            // The property file name comes from the servlet's PropertyFile init parameter.
            BelroRiaProperties.getNewInstance(sPropertyFile);
            
            // get datasource here to make certain it's ok at startup
            try { BelroRiaProperties.getInstance().getDataSourceObject(); } catch(SbException se) { se.printStackTrace(); }
            System.out.println("[BelroRiaServlet] Initialized (" + sPropertyFile + ")");
            
            
        } catch(BelroRiaException hme) {
            // An initialization failure is only printed, so the servlet still accepts requests.
            SbMessage.println("Error initializing BelroRiaServlet");
        }
    }
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // GET requests are handled exactly like POST.
        doPost(request, response);
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)  throws IOException, ServletException {

        PrintWriter pwOut = null;
        String sRequest = "";
        String sProblemIndex = "";
        
        try {
            String sPage = request.getParameter("page");
            if(sPage == null || sPage.length() == 0) throw new SbException("The page attribute must be specified");

            sProblemIndex = request.getParameter("index");
            if(sProblemIndex != null && sProblemIndex.length() > 0) {
                // The solution is loaded before the page is validated, so a failed lookup also
                // goes to the error page.
                Solution solution = SolutionManager.getSolution(sProblemIndex);
                request.setAttribute("solution", solution);
            }

            String sPath = "/" + sPage;
            // The page is checked before dispatch, so values such as ../x or WEB-INF/web.xml are
            // turned into an error.
            if(!isForwardablePath(sPath)) throw new SbException("The page attribute is not valid: " + sPage);
            RequestDispatcher reqDisp = getServletContext().getRequestDispatcher(sPath);
            reqDisp.forward(request, response);
        }
        catch(Exception e) {
            SbMessage.println("Error occured in BelroRiaServlet:  forwarding to hm_errorpage.jsp");
            e.printStackTrace();
            // Uses the standard JSP exception attribute so the error page can read the exception.
            request.setAttribute("javax.servlet.jsp.jspException", e);
            RequestDispatcher reqDispErr = getServletContext().getRequestDispatcher("/hm_errorpage.jsp");
            reqDispErr.forward(request, response);
        }
    }

    /** Return true if the path stays inside the web application and
     *  does not point into its WEB-INF or META-INF directories.
     */
    private static boolean isForwardablePath(String sPath) {
        String p = sPath;
        int iQuery = p.indexOf('?');
        // The query string is removed before the path is checked.
        if(iQuery >= 0) p = p.substring(0, iQuery);
        // Backslashes are treated as separators too, so WEB-INF\web.xml is judged like
        // WEB-INF/web.xml.
        p = p.replace('\\', '/');
        LinkedList<String> segments = new LinkedList<String>();
        for(String seg : p.split("/")) {
            int iParam = seg.indexOf(';');
            // Path parameters after ';' are dropped, so "WEB-INF;x" is compared as "WEB-INF".
            if(iParam >= 0) seg = seg.substring(0, iParam);
            if(seg.length() == 0 || seg.equals(".")) continue;
            if(seg.equals("..")) {
                // A ".." with nothing to remove would leave the web root, e.g. /a/../../x is
                // refused.
                if(segments.isEmpty()) return false;
                // A ".." cancels the previous segment, so /a/../WEB-INF/web.xml reduces to
                // WEB-INF/web.xml and is refused below.
                segments.removeLast();
                continue;
            }
            segments.add(seg);
        }
        // A path with no real segments, such as "/" or "/./", is allowed.
        if(segments.isEmpty()) return true;
        String sFirst = segments.getFirst().trim();
        // Only the first remaining segment is compared, trimmed and ignoring case, so " web-inf"
        // is refused as well.
        return !(sFirst.equalsIgnoreCase("WEB-INF") || sFirst.equalsIgnoreCase("META-INF"));
    }

}

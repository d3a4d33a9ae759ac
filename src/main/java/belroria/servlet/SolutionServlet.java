/*
 * Serves a tutor solution page for the problem id in pid, with GET handled like POST. The tutor
 * and template default to values from properties when absent, and flush clears the SolutionManager
 * cache first. With r=true the request is redirected to /tutor/ using the GUID from ProblemID.
 * Otherwise Solution renders the processed HTML, including any problem_statement. On failure the
 * message is written to the response and logged, then rethrown as a ServletException.
 */
package belroria.servlet;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.ProblemID;
import belroria.SolutionManager;
import belroria.solution.Solution;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sb.logger.SbLogger;
import sb.util.SbUtilities;

public class SolutionServlet extends HttpServlet {

	public void init() throws ServletException {
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doPost(req,res);
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		
		PrintWriter writer=null;
		try {					
			writer = res.getWriter();
			res.setContentType("text/html");
		
			String guid = req.getParameter("pid");
			if(guid==null)
				throw new BelroRiaException("'pid' must be specified");

			boolean redirect = SbUtilities.getBoolean(req.getParameter("r"));
			
			String tutor = req.getParameter("tutor");
			if(tutor==null)
				tutor = BelroRiaProperties.getInstance().getDefaultTutorVelocityTemplate();

			String template = req.getParameter("template");
			if(template==null)
				template = BelroRiaProperties.getInstance().getDefaultBelroriaTutorTemplate();
			
			String probStat = req.getParameter("problem_statement");
			
			// The flush happens before the redirect check, so it takes effect on both paths.
			if(req.getParameter("flush") != null) {
				SolutionManager.flushCache();
			}
			
			// The redirect rebuilds the id through ProblemID, so the target carries its GUID form
			// rather than the raw pid text.
			if(redirect) {				
				ProblemID pid = new ProblemID(guid);
				String redirectTo = "/tutor/?pid=" + pid.getGUID();
				res.sendRedirect(redirectTo);
				return;
			}
			
			SbUtilities.getBoolean(req.getParameter("httpbase"));

			// The final true argument and the resolved defaults are passed straight to the
			// renderer, and its HTML is written unchanged.
			String html = Solution.getProcessedHTML(guid, template, tutor, probStat, true);

			writer.println(html);

		} catch(Exception e) {
			writer.println(e.getMessage());
			SbLogger.postMessage(e);
			throw new ServletException(e);			
		} finally {
			if(writer!=null)
				writer.close();
		}
		
	}
}

package belroria;

import belroria.solution.Solution;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sb.util.SbFile;
import sb.util.SbMessage;

/**
 * Returns a solution of the specified problem display it in the default tutor..
 *
 * <br/>
 * The following request parameters are recognized:
 * <p>
 * <ul>
 * <li><b>index</b>		The index of the problem.
 * </ul>
 */
public class TutorRedirectServlet extends HttpServlet {

	public void init() {
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// GET requests are handled exactly like POST.
		doPost(request, response);
	}
	
	/** Called the servlet engine whenever a client
	 * makes a request.
	 * 
	 * @param request HTTP request.
	 * @param response HTTP response.
	 * 
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		String sProblemIndex = "";

		try {

			response.setContentType("text/html");

			sProblemIndex = request.getParameter("index");
			// The request parameter index is required. Its absence goes to the error page like any
			// other failure.
			if (sProblemIndex == null || sProblemIndex.length() == 0) {
				throw new BelroRiaException("'index' must be specified");
			}

			String sPath = BelroRiaProperties.getInstance().getSoulutionImageDir();
			Solution solution = SolutionManager.getSolution(sProblemIndex);
			// The file is read from disk at <imageDir>/<solutionPath>/<index>/index.html. For
			// example, imageDir "/img", path "p1" and index "g1" give "/img/p1/g1/index.html".
			sPath += "/" + solution.getSolutionPath() + "/" + sProblemIndex + "/index.html";

			SbFile file = new SbFile(sPath);

			response.getWriter().write(file.getFileContents().toString("\n"));
			response.setContentType("text/html");
			response.flushBuffer();

		} catch(Exception e) {
			SbMessage.println("Error occured in TutorRedirectServlet:  forwarding to hm_errorpage.jsp");
			
			e.printStackTrace();
      // Every failure is forwarded to the error page, with the exception stored under the JSP
      // exception attribute.
      request.setAttribute("javax.servlet.jsp.jspException", e);
      RequestDispatcher reqDispErr = getServletContext().getRequestDispatcher("/system/hm_errorpage.jsp");
      reqDispErr.forward(request, response);
		}
	}
}

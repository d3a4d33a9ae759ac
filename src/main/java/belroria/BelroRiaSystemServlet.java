/*
 * Handles administrative requests after checking a user and password with BelroRiaSecurityManager.
 * The request parameter picks the action. saveComments stores the comments parameter for the
 * problem given by index and answers with a short HTML page.
 */
package belroria;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sb.util.SbMessage;

/**
 * Servlet handling system requests to the BelroRia application.
 *
 */

public class BelroRiaSystemServlet extends HttpServlet {
  public void init() {
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response)
                                       throws IOException, ServletException {

    doPost(request,response);
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
                                      throws IOException, ServletException {
    PrintWriter pwOut = null;
    String sRequest = "";

    try {

    	String sUser = request.getParameter("user"), sPassword = request.getParameter("password");
    	// Both user and password must be present and accepted before any request is read.
    	boolean bLogIn = sUser != null && sPassword != null && BelroRiaSecurityManager.login(sUser, sPassword);
    	if(!bLogIn)
        	throw new BelroRiaException("Could not log on");

      sRequest = request.getParameter("request");
      
      // A missing or unknown request, like a failed login, ends in the catch below.
      if(sRequest == null)
        throw new Exception("Dispatch Not Supported");

      // problem index the request applies to
      String sProblemIndex = request.getParameter("index");

      // determine the user command and call the appropriate method
      if(sRequest.equals("saveComments"))  {
        String sData = request.getParameter("comments");

        SolutionManager.getInstance().saveSolutionComments(sProblemIndex,sData);
        pwOut = response.getWriter();
        pwOut.println("<html><h1>Comments were saved</h1></html>");
      }
      else
        throw new Exception("Dispatch Not Supported: " + sRequest);
    }
    catch(Exception e) {
    	SbMessage.println("Error occured in BelroRiaServlet:  forwarding to hm_errorpage.jsp");
			e.printStackTrace();

      // Every failure is printed with its stack trace and rethrown as a ServletException carrying
      // the original message.
      throw new ServletException("Error processing request: " + e.getMessage());
    }

  }


}

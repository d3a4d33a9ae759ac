/*
 * Echo2 entry servlet: each new session gets its own SolutionExplorerApplication. The static
 * helpers reach that instance and its request cookies from code that holds no reference to it.
 */
package belroria.echo2;

import javax.servlet.http.Cookie;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webcontainer.WebContainerServlet;

public class SolutionExplorerServlet extends WebContainerServlet {
    /**
     * @see nextapp.echo2.webcontainer.WebContainerServlet#newApplicationInstance()
     */
    public ApplicationInstance newApplicationInstance() {
	return new SolutionExplorerApplication();
    }
    
    public static SolutionExplorerApplication getApp() {
	// Relies on the instance that Echo2 marks active while it processes a request for the session;
	// outside that processing there is none to return.
	return (SolutionExplorerApplication) ApplicationInstance.getActive();
    }
    
    public static Cookie[] getCookies() {
	ContainerContext containerContext = (ContainerContext) getApp().getContextProperty(
													   ContainerContext.CONTEXT_PROPERTY_NAME);
	return containerContext.getCookies();
    }
}

/*
 * Stand-in for EchoPointNG (served by no registry): raises requests from outside the browser window
 * into the application. A GET of <servlet>?serviceId=echopointng.ExternalEvent&name=value... reaches
 * every monitor placed in the session's application as an ExternalEvent with those parameters, and
 * the browser is then sent on to the application. (Without a session Echo2 answers "Session Expired";
 * a new session takes its parameters from the application's own URL.)
 */
package echopointng;

import echopointng.externalevent.ExternalEvent;
import echopointng.externalevent.ExternalEventListener;

import java.io.IOException;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.Service;
import nextapp.echo2.webrender.UserInstance;
import nextapp.echo2.webrender.WebRenderServlet;

public class ExternalEventMonitor extends Column {

    public static final String SERVICE_ID = "echopointng.ExternalEvent";

    static final Service SERVICE = new Service() {
        public String getId() {
            return SERVICE_ID;
        }

        public int getVersion() {
            return DO_NOT_CACHE;
        }

        public void service(Connection conn) throws IOException {
            HttpServletRequest request = conn.getRequest();
            Map parameters = new HashMap(request.getParameterMap());
            parameters.remove(WebRenderServlet.SERVICE_ID_PARAMETER);
            UserInstance userInstance = conn.getUserInstance();
            synchronized (userInstance) {
                ApplicationInstance app = ((ContainerInstance) userInstance).getApplicationInstance();
                ApplicationInstance.setActive(app);
                try {
                    fire(app.getDefaultWindow(), parameters);
                    // as after the events of a browser request, before the page renders
                    app.doValidation();
                } finally {
                    ApplicationInstance.setActive(null);
                }
            }
            conn.getResponse().sendRedirect(request.getRequestURI());
        }
    };

    static {
        WebRenderServlet.getServiceRegistry().add(SERVICE);
    }

    /** Hands the parameters to every monitor in the hierarchy below the component. */
    static void fire(Component component, Map parameters) {
        if (component == null)
            return;
        if (component instanceof ExternalEventMonitor)
            ((ExternalEventMonitor) component).fireExternalEvent(parameters);
        Component[] children = component.getComponents();
        for (int i = 0; i < children.length; i++)
            fire(children[i], parameters);
    }

    public void addExternalEventListener(ExternalEventListener listener) {
        getEventListenerList().addListener(ExternalEventListener.class, listener);
    }

    /** Notifies the listeners of this monitor with an event holding the parameters. */
    public void fireExternalEvent(Map parameters) {
        if (!hasEventListenerList())
            return;
        ExternalEvent event = new ExternalEvent(this, parameters);
        EventListener[] listeners = getEventListenerList().getListeners(ExternalEventListener.class);
        for (int i = 0; i < listeners.length; i++)
            ((ExternalEventListener) listeners[i]).externalEvent(event);
    }
}

/* Stand-in for EchoPointNG (served by no registry): receives the events of an ExternalEventMonitor. */
package echopointng.externalevent;

import java.util.EventListener;

public interface ExternalEventListener extends EventListener {

    void externalEvent(ExternalEvent event);
}

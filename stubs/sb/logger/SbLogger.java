/* Stand-in for the maker's framework (sb.*), which no registry serves: a small working replacement written from this project's callers. */
package sb.logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The framework's message bus: every posted message becomes an {@link SbLoggerEvent} handed to
 * each registered {@link SbLoggerListener} (to the console while there is none). Listeners are called on the posting thread, from a copy
 * of the list, so a listener may add or remove listeners (or post messages) while handling one.
 */
public class SbLogger {
	/** Type given to messages posted without one. */
	public static final String DEFAULT_TYPE = "message";
	/** Type given to posted throwables. */
	public static final String ERROR_TYPE = "error";

	private static SbLogger _instance;

	private final List<SbLoggerListener> _listeners = new ArrayList<SbLoggerListener>();

	private SbLogger() {
	}

	public static synchronized SbLogger getInstance() {
		if (_instance == null)
			_instance = new SbLogger();
		return _instance;
	}

	public static void addLogListener(SbLoggerListener listener) {
		if (listener == null)
			return;
		SbLogger logger = getInstance();
		synchronized (logger._listeners) {
			logger._listeners.add(listener);
		}
	}

	public void removeLogListener(SbLoggerListener listener) {
		synchronized (_listeners) {
			_listeners.remove(listener);
		}
	}

	public void removeAllListeners() {
		synchronized (_listeners) {
			_listeners.clear();
		}
	}

	public static void postMessage(String sMessage) {
		postMessage(sMessage, DEFAULT_TYPE, null);
	}

	public static void postMessage(String sMessage, String sType) {
		postMessage(sMessage, sType, null);
	}

	/** Posts a throwable as an "error" message carrying the throwable's message. */
	public static void postMessage(Throwable th) {
		postMessage(th == null ? null : th.getMessage(), ERROR_TYPE, th);
	}

	public static void postMessage(String sMessage, String sType, Throwable th) {
		getInstance().dispatch(new SbLoggerEvent(sType, sMessage, th));
	}

	private void dispatch(SbLoggerEvent event) {
		List<SbLoggerListener> copy;
		synchronized (_listeners) {
			copy = new ArrayList<SbLoggerListener>(_listeners);
		}
		if (copy.isEmpty()) {
			// no listener yet: the message goes to the console
			System.out.println("[" + event.getType() + "] " + event.getMessage());
		}
		for (SbLoggerListener listener : copy) {
			try {
				listener.handleMessageEvent(event);
			} catch (RuntimeException e) {
				// one failing listener must not stop the others (nor the caller)
				System.err.println("SbLogger: listener failed: " + e);
			}
		}
	}
}

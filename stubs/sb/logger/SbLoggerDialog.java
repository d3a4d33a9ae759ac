/* Stand-in for the maker's framework (sb.*), which no registry serves: a small working replacement written from this project's callers. */
package sb.logger;

/**
 * Plain (headless) stand-in for the maker's Swing log window: while "visible" it echoes every
 * posted message to standard output.
 */
public class SbLoggerDialog {
	private static SbLoggerDialog _instance;

	private final SbLoggerListener _echo = new SbLoggerListenerImpl(null);
	private boolean _visible;

	private SbLoggerDialog() {
	}

	public static synchronized SbLoggerDialog getInstance() {
		if (_instance == null)
			_instance = new SbLoggerDialog();
		return _instance;
	}

	public synchronized void setVisible(boolean bVisible) {
		if (bVisible == _visible)
			return;
		_visible = bVisible;
		if (bVisible)
			SbLogger.addLogListener(_echo);
		else
			SbLogger.getInstance().removeLogListener(_echo);
	}
}

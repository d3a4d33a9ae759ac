/* Stand-in for the maker's framework (sb.*), which no registry serves: a small working replacement written from this project's callers. */
package sb.logger;

/** One posted message: its type (category), text and optional throwable. */
public class SbLoggerEvent {
	private final String _type;
	private final String _message;
	private final Throwable _throwable;

	public SbLoggerEvent(String sType, String sMessage, Throwable th) {
		_type = sType;
		_message = sMessage;
		_throwable = th;
	}

	public String getType() {
		return _type;
	}

	public String getMessage() {
		return _message;
	}

	public Throwable getThrowable() {
		return _throwable;
	}

	public String toString() {
		return "[" + _type + "] " + _message;
	}
}

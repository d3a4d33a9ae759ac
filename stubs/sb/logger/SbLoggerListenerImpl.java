/* Stand-in for the maker's framework (sb.*), which no registry serves: a small working replacement written from this project's callers. */
package sb.logger;

import sb.util.SbException;

/**
 * Listener that prints to standard output the messages of one type (all messages when the type
 * is null). Subclasses override {@link #handleMessageEvent}.
 */
public class SbLoggerListenerImpl implements SbLoggerListener {
	private final String _acceptedType;

	public SbLoggerListenerImpl(String sType) {
		_acceptedType = sType;
	}

	/** True when the event's type is the one this listener keeps (always when that is null). */
	protected boolean isAccepted(SbLoggerEvent event) {
		return _acceptedType == null || _acceptedType.equals(event.getType());
	}

	public void handleMessageEvent(SbLoggerEvent event) {
		if (!isAccepted(event))
			return;
		System.out.println(formatEvent(event));
	}

	/** "[type] message", followed by the throwable's messages when there is one. */
	protected String formatEvent(SbLoggerEvent event) {
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(event.getType()).append("] ").append(event.getMessage());
		if (event.getThrowable() != null)
			sb.append(" : ").append(getExceptionMessage(event.getThrowable()));
		return sb.toString();
	}

	/**
	 * The messages of a throwable and of its causes, joined with " / "; empty for null.
	 */
	public String getExceptionMessage(Throwable th) {
		if (th == null)
			return "";
		StringBuilder sb = new StringBuilder();
		Throwable cur = th;
		int depth = 0;
		while (cur != null && depth++ < 20) {
			if (sb.length() > 0)
				sb.append(" / ");
			String msg = cur.getMessage();
			sb.append(msg != null ? msg : cur.getClass().getName());
			Throwable next = cur instanceof SbException ? ((SbException) cur).getParentException() : cur.getCause();
			cur = next == cur ? null : next;
		}
		return sb.toString();
	}
}

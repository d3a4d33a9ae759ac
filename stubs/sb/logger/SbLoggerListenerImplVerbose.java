/* Stand-in for the maker's framework (sb.*), which no registry serves: a small working replacement written from this project's callers. */
package sb.logger;

/** Like {@link SbLoggerListenerImpl}, but also prints the stack trace of each message's throwable. */
public class SbLoggerListenerImplVerbose extends SbLoggerListenerImpl {

	/** Keeps every message. */
	public SbLoggerListenerImplVerbose() {
		super(null);
	}

	public SbLoggerListenerImplVerbose(String sType) {
		super(sType);
	}

	public void handleMessageEvent(SbLoggerEvent event) {
		if (!isAccepted(event))
			return;
		System.out.println(formatEvent(event));
		if (event.getThrowable() != null)
			event.getThrowable().printStackTrace(System.out);
	}
}

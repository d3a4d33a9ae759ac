/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.util;

/** Messages for the user or the developer, written to stdout / stderr (no GUI). */
public class SbMessage {
	private SbMessage() {
	}

	/** Prints the message to stdout. */
	public static void println(String sMessage) {
		System.out.println(sMessage);
	}

	/** Prints the message and the throwable's stack trace to stderr. */
	public static void println(Throwable th, String sMessage) {
		System.err.println(sMessage);
		if (th != null)
			th.printStackTrace();
	}

	/** Debug output: the message and the throwable's stack trace to stderr. */
	public static void debugln(Throwable th, String sMessage) {
		System.err.println("DEBUG: " + sMessage);
		if (th != null)
			th.printStackTrace();
	}

	/** Stands in for a message box: the title, the throwable's messages and stack trace, to stderr. */
	public static void showMessageBox(Throwable th, String sTitle) {
		System.err.println("[" + sTitle + "] " + (th == null ? "" : th.toString()));
		if (th instanceof SbException)
			System.err.println(((SbException) th).getAllMessages(true).toString("\n"));
		if (th != null)
			th.printStackTrace();
	}

	public static void showMessageBox(Throwable th) {
		showMessageBox(th, "Error");
	}
}

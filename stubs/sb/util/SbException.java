/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.util;

/**
 * Checked exception of the framework: keeps the parent throwable and lists the messages
 * of the whole chain.
 */
public class SbException extends Exception {
	private Throwable _parent;

	public SbException(String sMessage) {
		super(sMessage);
	}

	public SbException(Throwable parent) {
		this(parent, parent == null ? null : parent.getMessage());
	}

	public SbException(Throwable parent, String sMessage) {
		super(sMessage, parent);
		_parent = parent;
	}

	public Throwable getParentException() {
		return _parent;
	}

	public SbStringList getAllMessages() {
		return getAllMessages(false);
	}

	/** The messages of this exception and its parents, outermost first; with the class names when bVerbose. */
	public SbStringList getAllMessages(boolean bVerbose) {
		SbStringList list = new SbStringList();
		Throwable th = this;
		while (th != null) {
			list.addElement(bVerbose ? th.getClass().getName() + ": " + th.getMessage() : th.getMessage());
			Throwable next = th instanceof SbException ? ((SbException) th).getParentException() : th.getCause();
			th = next == th ? null : next;
		}
		return list;
	}
}

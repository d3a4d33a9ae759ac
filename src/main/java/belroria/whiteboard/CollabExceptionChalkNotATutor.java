package belroria.whiteboard;

import belroria.BelroRiaException;

/**
 * Signals that a client who is not a tutor tried to lock or unlock the whiteboard chalk.
 */
public class CollabExceptionChalkNotATutor extends BelroRiaException {
	public CollabExceptionChalkNotATutor(String sMessage) {
		super(sMessage);
	}
}

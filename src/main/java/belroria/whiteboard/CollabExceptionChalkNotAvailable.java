package belroria.whiteboard;

import belroria.BelroRiaException;

/**
 * Signals that the whiteboard chalk could not be requested, locked or unlocked.
 */
public class CollabExceptionChalkNotAvailable extends BelroRiaException {
	public CollabExceptionChalkNotAvailable(Throwable e, String sMessage) {
		super(e, sMessage);
	}
}

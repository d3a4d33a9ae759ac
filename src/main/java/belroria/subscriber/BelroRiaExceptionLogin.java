package belroria.subscriber;

import belroria.BelroRiaException;

/**
 * A login could not be completed: unknown account, invalid account or a failed access check.
 */
public class BelroRiaExceptionLogin extends BelroRiaException {
	public BelroRiaExceptionLogin(String message) {
		super(message);
	}
}

/*
 * Exception type that only forwards its message to BelroRiaException; serialization warnings are
 * suppressed.
 */
package belroria.collab;

import belroria.BelroRiaException;

@SuppressWarnings("serial")
public class CollabActionCreateException extends BelroRiaException {
	public CollabActionCreateException(String sMessage) {
		super(sMessage);
	}		
}

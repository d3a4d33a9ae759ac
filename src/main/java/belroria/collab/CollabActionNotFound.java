/*
 * Exception type that only passes a message to BelroRiaException.
 */
package belroria.collab;

import belroria.BelroRiaException;

@SuppressWarnings("serial")
public class CollabActionNotFound extends BelroRiaException {
	public CollabActionNotFound(String sMessage) {
		super(sMessage);
	}		
}

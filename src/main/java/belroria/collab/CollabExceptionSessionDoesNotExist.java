/*
 * Exception type that passes its message to BelroRiaException.
 */
package belroria.collab;

import belroria.BelroRiaException;

public class CollabExceptionSessionDoesNotExist extends BelroRiaException {

	public CollabExceptionSessionDoesNotExist(String s) {
		super(s);
	}
	
	
}

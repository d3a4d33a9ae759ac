/*
 * Checked failure raised, with a fixed message, when text contains profanity.
 */
package belroria.collab.curse;

import belroria.BelroRiaException;

public class ContainsProfanityException extends BelroRiaException {
	
	String word;

	public ContainsProfanityException() {
		super("Profanity Exception");
	}
}

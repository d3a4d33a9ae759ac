package belroria.collab.security;

import belroria.BelroRiaException;

/** Thrown when an address is denied access
 *
 */
public class BelroRiaSecurityException extends BelroRiaException {
    public BelroRiaSecurityException(String address) {
        super("Address is not allowed: " + address);
    }
}

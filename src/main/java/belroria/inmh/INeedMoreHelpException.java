/*
 * Help-lookup exception that either wraps a cause and reuses its message, or carries a message.
 */
package belroria.inmh;

import belroria.BelroRiaException;

public class INeedMoreHelpException extends BelroRiaException {
    public INeedMoreHelpException(Throwable th) {
        super(th, th.getMessage());
    }
    public INeedMoreHelpException(String sMessage) {
        super(sMessage);        
    }
}

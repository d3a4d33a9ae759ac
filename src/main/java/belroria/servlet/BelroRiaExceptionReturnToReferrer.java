package belroria.servlet;

import belroria.BelroRiaException;

/** We go back to referrer to show some sort of error message
 * 
 *
 */
class BelroRiaExceptionReturnToReferrer extends BelroRiaException {
    public BelroRiaExceptionReturnToReferrer(String m) {
        super(m);
    }
}

/*
 * Not-found exception, with or without a cause; both constructors log the message through
 * BelroRiaException.
 */
package belroria;

public class BelroRiaExceptionSolutionNotFound extends BelroRiaException {

    public BelroRiaExceptionSolutionNotFound(Throwable th, String sSolution) {
        super(th, sSolution);
    }

    public BelroRiaExceptionSolutionNotFound(String sSolution) {
        super(sSolution);
    }
}

package belroria;

/**
 * The message is the given text, logged on construction as for every BelroRiaException.
 */
public class BelroRiaExceptionSchoolAccessDenied extends BelroRiaException {
    public BelroRiaExceptionSchoolAccessDenied(String sSolution) {
        super(sSolution);
    }
}

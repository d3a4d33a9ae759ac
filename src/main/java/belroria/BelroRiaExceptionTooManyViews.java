/*
 * Logs the message through BelroRiaException and holds the user in a package-visible field.
 */
package belroria;

public class BelroRiaExceptionTooManyViews extends BelroRiaException {

    BelroRiaUser _user;
    public BelroRiaExceptionTooManyViews(BelroRiaUser user, String sMsg) {
        super(sMsg);
        _user = user;
    }
}

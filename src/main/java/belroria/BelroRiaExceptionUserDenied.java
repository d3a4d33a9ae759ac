/*
 * Logs the reason through BelroRiaException and carries the denied user, readable through getUser.
 */
package belroria;

public class BelroRiaExceptionUserDenied extends BelroRiaException {
    private BelroRiaUser _user;
    public BelroRiaExceptionUserDenied(BelroRiaUser user,String sReason) {
        super(sReason);
        _user = user;
    }
    public BelroRiaUser getUser() {
        return _user;
    }
}

/*
 * Login exception whose message embeds the unknown user name, which is also kept in a private
 * field.
 */
package belroria;

import belroria.subscriber.BelroRiaExceptionLogin;

public class BelroRiaExceptionUserUnknown extends BelroRiaExceptionLogin {

    public BelroRiaExceptionUserUnknown(String user) {
        super("User: " + user + " is unknown");
        _user = user;
    }

    private String _user;
}

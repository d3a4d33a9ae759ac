package belroria.collab;

import belroria.BelroRiaException;

/**
 * Thrown when a collaboration club member cannot be found
 *
 */
public class NoSuchCollabClubMemberException extends BelroRiaException {
    /**
     * The message includes the client identifier that was not found.
     */
    public NoSuchCollabClubMemberException(final String client) {
        super("No such club member: " + client);
    }
}

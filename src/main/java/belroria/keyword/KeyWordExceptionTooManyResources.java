package belroria.keyword;

import belroria.ProblemID;

/** Throw when a solution has more than allowed number of keyword matches.
 */
public class KeyWordExceptionTooManyResources extends Exception {
    /**
     * count is the number of matches already collected when the limit was reached.
     */
    public KeyWordExceptionTooManyResources(ProblemID pid, int count) {
        super("Too many resources (" + count + ") for solution: " + pid.getGUID());
    }
}

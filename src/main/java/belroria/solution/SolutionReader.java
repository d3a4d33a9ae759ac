package belroria.solution;

import belroria.BookInfo;
import belroria.BelroRiaException;
import belroria.ProblemID;

import sb.client.data.SbRecordSet;

/**
 * Source of solutions, solution comments and book information.
 * SolutionReaderImplDataBase reads them from the database.
 */
public interface SolutionReader {

    /** Number of solutions that removeSolutions would delete for the given problem id */
    int countRemoveSolutionCandiates(ProblemID prob) throws BelroRiaException;

    /** Delete the solutions identified by prob, returns the number deleted */
    int removeSolutions(ProblemID prob) throws BelroRiaException;

    /** Read and parse the solution with this GUID using the named steps template directory */
    Solution readSolution(String sSourceGUID, String sTemplateDir) throws BelroRiaException;

    String getComments(String sSourceGUID) throws BelroRiaException;

    void saveComments(String sSourceGUID, String sComments) throws BelroRiaException;

    void saveCommentsUser(String sSourceGUID, String sUserInfo, String sComments) throws BelroRiaException;

    void deleteComments(String sSourceGUID) throws BelroRiaException;

    SbRecordSet getCommentsSinceDate(String sDate) throws BelroRiaException;

    SbRecordSet getCommentsUserSinceDate(String sDate) throws BelroRiaException;

    BookInfo getBookInfo(String sBookKey) throws BelroRiaException;

    String[] getBooksInCatagory(String sCategory) throws BelroRiaException;
}

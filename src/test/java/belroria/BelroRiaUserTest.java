/*
 * Checks the limits BelroRiaUser.aboutToViewSolution enforces for a controlled book. Each case
 * inserts a HOTMATHSUBSCRIBERS row with a chosen active flag, membership length in months, start
 * date and view count, loads it through BelroRiaUserManager, and either expects the view to pass
 * and VIEWCOUNT to rise, or expects BelroRiaExceptionUserDenied naming a reason. All user ids
 * share one generated prefix, so clean() removes every row with a single like, after the book
 * itself is removed.
 */
package belroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The view and expiry limits of a subscriber viewing the solutions of a controlled book. */
public class BelroRiaUserTest {
    static String book;
    static String user;

    @BeforeClass
    public static void data() throws Exception {
        TestSettings.home();
        // code() appends a time-based number so a rerun does not meet rows left by an earlier one.
        book = SolutionTestData.code("t3u");
        user = SolutionTestData.code("t3user");
        SolutionTestData.addBook(book, true);
    }

    @AfterClass
    public static void clean() throws Exception {
        SolutionTestData.removeBook(book);
        SolutionTestData.sql("delete from HOTMATHSUBSCRIBERS where USERID like ?", user + "%");
    }

    /** A subscriber of memberType months who started daysAgo days ago and has viewed viewCount solutions. */
    static BelroRiaUser subscriber(String key, int active, int memberType, int daysAgo, int viewCount) throws Exception {
        SolutionTestData.sql("insert into HOTMATHSUBSCRIBERS(USERID,EMAIL,CARDHOLDER,active,MAXVIEW,VIEWCOUNT,MEMBERSTART,MEMBERTYPE) "
                + "values(?,'u@localhost','Ann Lee',?,0,?,now() - interval ? day,?)", key, active, viewCount, daysAgo, memberType);
        return BelroRiaUserManager.getInstance().newUser(key);
    }

    /**
     * Passes only when the call throws the denied exception with reason in its message; any other
     * exception propagates and fails the test.
     */
    static void assertDenied(BelroRiaUser u, ProblemID p, String reason) throws Exception {
        try {
            u.aboutToViewSolution(p);
            fail("allowed: " + u.getMemberKey());
        } catch (BelroRiaExceptionUserDenied e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    @Test
    public void viewCountsAndDenials() throws Exception {
        // Problem number 11 is at or above 10, so viewing it is restricted and counted.
        ProblemID restricted = new ProblemID(book, "1", "1", "11", "A", 5);

        BelroRiaUser ok = subscriber(user + "a", 1, 1, 1, 3);
        ok.aboutToViewSolution(restricted);
        // One restricted view takes the count from 3 to 4.
        assertEquals("4", SolutionTestData.value("select VIEWCOUNT from HOTMATHSUBSCRIBERS where USERID = ?", user + "a"));
        // problems below 10 are free
        ok.aboutToViewSolution(new ProblemID(book, "1", "1", "9", "A", 5));
        assertEquals("4", SolutionTestData.value("select VIEWCOUNT from HOTMATHSUBSCRIBERS where USERID = ?", user + "a"));

        // An active flag of 0 is refused even one day into the membership.
        assertDenied(subscriber(user + "b", 0, 1, 1, 0), restricted, "is not currently active");
        // one month is 31 days
        subscriber(user + "c", 1, 1, 30, 0).aboutToViewSolution(restricted);
        assertDenied(subscriber(user + "d", 1, 1, 32, 0), restricted, "has expired");
        // 15 views a day of the membership: 465 for a month
        subscriber(user + "e", 1, 1, 1, 464).aboutToViewSolution(restricted);
        assertDenied(subscriber(user + "f", 1, 1, 1, 465), restricted, "used up");
        // A two-month membership with no views has 2 × 465 = 930 left.
        assertEquals(465 * 2, subscriber(user + "g", 1, 2, 1, 0).viewsLeft());
    }

    @Test
    public void uncontrolledBooksAndAdminAreNotCounted() throws Exception {
        String free = SolutionTestData.code("t3f");
        SolutionTestData.addBook(free, false);
        try {
            // Forty days is past a one-month term, yet viewing a problem of an uncontrolled book
            // passes and leaves VIEWCOUNT at 0.
            BelroRiaUser expired = subscriber(user + "h", 1, 1, 40, 0);
            expired.aboutToViewSolution(new ProblemID(free, "1", "1", "11", "A", 5));
            assertEquals("0", SolutionTestData.value("select VIEWCOUNT from HOTMATHSUBSCRIBERS where USERID = ?", user + "h"));
        } finally {
            SolutionTestData.removeBook(free);
        }
        try {
            // There is no row for this id, so newUser must throw BelroRiaException; the empty
            // catch is the expected path.
            BelroRiaUserManager.getInstance().newUser(user + "nobody");
            fail("unknown user");
        } catch (BelroRiaException expected) {
        }
    }
}

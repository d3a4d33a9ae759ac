/*
 * Checks both ways of making a ProblemID (from parts, or parsed from a GUID split on '_' or on a
 * given separator) and its checks on the problem number. settings() points the properties at the
 * test home before any test runs.
 */
package belroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProblemIDTest {

    @BeforeClass
    public static void settings() throws Exception {
        TestSettings.home();
    }

    @Test
    public void guidPartsGoBothWays() {
        // The book name holds a space and the set name a colon, to show how both are cleaned.
        ProblemID built = new ProblemID("alg 1", "3", "2", "15", "Ex:A", 120);
        // spaces dropped, ':' becomes '_' in the GUID; set comes before the problem
        assertEquals("alg1_3_2_Ex_A_15_120", built.getGUID());
        // The solution path is book/chapter/section/set, with neither the problem number nor the
        // page.
        assertEquals("alg1/3/2/Ex_A", built.getSolutionPath());

        // GUID fields are read in order: book, chapter, section, set, number, page.
        ProblemID parsed = new ProblemID("alg1_3_2_Ex_15_120");
        assertEquals("alg1", parsed.getBook());
        assertEquals("3", parsed.getChapter());
        assertEquals("2", parsed.getSection());
        assertEquals("Ex", parsed.getProblemSet());
        assertEquals("15", parsed.getProblemNumber());
        assertEquals(120, parsed.getPage());
        assertEquals("alg1_3_2_Ex_15_120", parsed.getGUID());
        // A parsed ID equals one built from the same parts.
        assertEquals(parsed, new ProblemID("alg1", "3", "2", "15", "Ex", 120));

        // Splitting on ':' yields the same GUID as splitting on '_'.
        ProblemID colon = new ProblemID("alg1:3:2:Ex:15:120", ':');
        assertEquals(parsed.getGUID(), colon.getGUID());
    }

    @Test
    public void restrictedFromTenAndEvenNumbers() {
        // Restriction starts at problem 10, so 9 is free.
        assertFalse(new ProblemID("b_1_1_s_9_1").isRestricted());
        assertTrue(new ProblemID("b_1_1_s_10_1").isRestricted());
        // 12a counts as even, so a trailing letter does not stop the check.
        assertTrue(new ProblemID("b_1_1_s_12a_1").isProblemNumberEven());
        assertFalse(new ProblemID("b_1_1_s_13_1").isProblemNumberEven());
    }
}

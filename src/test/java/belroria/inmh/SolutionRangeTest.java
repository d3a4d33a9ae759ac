/*
 * Checks how SolutionRange parses a comma-separated range: book, chapters, sections, problem set
 * and problem numbers. Semicolons separate several values in one field, and a dash expands into a
 * run of numbers.
 */
package belroria.inmh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SolutionRangeTest {

    @Test
    public void readsEveryFieldOfARange() throws Exception {
        // Fields are trimmed, 1-3;7 expands to 1, 2, 3, 7, and the % in the problem set is kept as
        // written.
        SolutionRange r = new SolutionRange("alg1, 2;3 ,2.1;2.2,Review%,1-3;7");
        assertEquals("alg1", r.getBook());
        assertArrayEquals(new String[] { "2", "3" }, r.getChapters());
        assertArrayEquals(new String[] { "2.1", "2.2" }, r.getSections());
        assertEquals("Review%", r.getProblemSet());
        assertArrayEquals(new String[] { "1", "2", "3", "7" }, r.getProblemNmbers());
    }

    @Test
    public void missingEmptyOrStarFieldsSetNoFilter() throws Exception {
        SolutionRange r = new SolutionRange("brown97,Solving Equations");
        assertArrayEquals(new String[] { "Solving Equations" }, r.getChapters());
        assertNull(r.getSections());
        assertNull(r.getProblemSet());
        assertNull(r.getProblemNmbers());

        // An empty field and * both mean no filter and read back as null, including the trailing
        // empty field.
        r = new SolutionRange("brown97,*,,*,");
        assertNull(r.getChapters());
        assertNull(r.getSections());
        assertNull(r.getProblemSet());
        assertNull(r.getProblemNmbers());
    }

    @Test
    public void aRangeWithoutBookOrWithABadNumberRangeIsRejected() {
        // Rejected inputs: null, an empty string, a blank book, and a number range whose end is
        // not a number. Each raises INeedMoreHelpException.
        for (String range : new String[] { null, "", " ,1", "alg1,1,,,3-x" }) {
            try {
                new SolutionRange(range);
                fail("accepted: " + range);
            } catch (INeedMoreHelpException e) {
                // expected
            }
        }
    }
}

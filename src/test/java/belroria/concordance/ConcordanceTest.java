/*
 * Builds a source book whose solutions have image folders, plus two destination books. Tests then
 * write .crd concordance files and let ConcordanceFile process them, checking through SQL which
 * destination GUIDs reach SOLUTIONS. Class setup points BelroRiaWebBase at a folder under the test
 * home and teardown restores the saved value, so image copies land under the test home. Other
 * tests build ConcordanceEntry, ProblemNumber and ProblemNumberRange directly to check how entries
 * expand to GUIDs and how numbers and ranges parse.
 */
package belroria.concordance;

import static belroria.SolutionTestData.code;
import static belroria.SolutionTestData.value;
import static belroria.book.BookTestData.*;
import static org.junit.Assert.*;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.BookInfoManager;
import belroria.ProblemID;
import belroria.TestSettings;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A .crd concordance file copies solutions of a source book to the GUIDs of its destination books;
 * the rules of its entries (problem numbers, ranges, pages) decide those GUIDs. The web base points at
 * a temporary folder holding the source solutions' images.
 */
public class ConcordanceTest {

    /**
     * Three book codes from SolutionTestData.code, shared by setup, the tests and teardown.
     */
    static String src = code("cns"), dest = code("cnd"), dest2 = code("cne");
    static File web;
    static String webBase;

    @BeforeClass
    public static void load() throws Exception {
        web = new File(home(), "web-" + src);
        Properties props = BelroRiaProperties.getInstance().getPropertiesObject();
        webBase = props.getProperty("BelroRiaWebBase");
        // The previous web base is kept in webBase before it is replaced, so clean can put it
        // back.
        props.setProperty("BelroRiaWebBase", web.getPath());
        addBook(src, "Source");
        addBook(dest, "Destination");
        addBook(dest2, "Second Destination");
        // Source solutions in chapter 1 section 1 set A: 1, 2, 3, 4a and 4b on page 5, and 6 on
        // page 7; section 2 holds set B problem 1 on page 8.
        for (String n : new String[] { "1", "2", "3", "4a", "4b" })
            image(addSolution(src, "1", "1", "A", n, 5));
        image(addSolution(src, "1", "1", "A", "6", 7));
        image(addSolution(src, "1", "2", "B", "1", 8));
    }

    static void image(ProblemID p) throws Exception {
        // Each image goes under help/solutions/<solution path>/<GUID>/Fig.GIF; after a copy, the
        // test expects a lower-case fig.gif under the destination's folder.
        File dir = new File(web, "help/solutions/" + p.getSolutionPath() + "/" + p.getGUID());
        dir.mkdirs();
        TestSettings.write(new File(dir, "Fig.GIF"), "GIF89a");
    }

    @AfterClass
    public static void clean() throws Exception {
        BelroRiaProperties.getInstance().getPropertiesObject().setProperty("BelroRiaWebBase", webBase);
        removeBook(src);
        removeBook(dest);
        removeBook(dest2);
    }

    static void process(String name, String text) throws Exception {
        File file = new File(home(), name + ".crd");
        TestSettings.write(file, text);
        new ConcordanceFile(file);
    }

    @Test
    public void eachLineCopiesTheSourceSolutionsToTheDestinationGuids() throws Exception {
        // Each entry reads page,chapter.section,problems, with a tab between books. The lines
        // cover a sub-problem range with two destinations, a + page, a * page, and a range of
        // three problems set against two. The asserts expect the last two lines to copy nothing.
        process(src, "# test\n" + src + "\t" + dest + "\t" + dest2 + "\n"
                + "5,1.1,4a-b\t5,3.1,4a-b\t5,4.1,4a-b\n"
                + "7,1.1,6\t+,3.2,9\t\n"
                + "5,1.1,1-2\t*,3.3,1-2\t\n"
                + "5,1.1,1-2\t5,3.3,1-3\t\n");

        // Destination GUIDs take the form book_chapter_section_set_problem_page: source 4a from
        // page 5 lands in chapter 3 section 1, set A, page 5.
        String guid = dest + "_3_1_A_4a_5";
        String xml = value("select SOLUTIONXML from SOLUTIONS where PROBLEMINDEX = ?", guid);
        assertNotNull(xml);
        assertTrue(xml, xml.contains("book=\"" + dest + "\""));
        assertTrue(xml, xml.contains("chapter=\"3\""));
        assertTrue(xml, xml.contains("problemnumber=\"4a\""));
        assertNotNull(value("select PROBLEMINDEX from SOLUTIONS where PROBLEMINDEX = ?", dest + "_3_1_A_4b_5"));
        assertTrue(new File(web, "help/solutions/" + dest + "/3/1/A/" + guid + "/fig.gif").exists());

        // The second destination's chapter 4 gets both sub-problems of the first line, 4a and 4b.
        assertEquals("a second destination of a sub-problem range", "2",
                value("select count(*) from SOLUTIONS where BOOKTITLE = ? and CHAPTERTITLE = '4'", dest2));
        assertEquals("page + takes the source's page", "7",
                value("select PAGENUMBER from SOLUTIONS where PROBLEMINDEX = ?", dest + "_3_2_A_9_7"));
        assertEquals("a line with * and a line with a different count copy nothing", "0",
                value("select count(*) from SOLUTIONS where BOOKTITLE = ? and CHAPTERTITLE = '3' and SECTIONTITLE = '3'", dest));
    }

    @Test
    public void aDebugFileCopiesNothing() throws Exception {
        // With .debug=true the line that would copy problem 3 to chapter 5 leaves no row.
        process(src + "debug", ".debug=true\n" + src + "\t" + dest + "\n5,1.1,3\t5,5.1,3\n");
        assertNull(value("select PROBLEMINDEX from SOLUTIONS where PROBLEMINDEX = ?", dest + "_5_1_A_3_5"));
    }

    @Test
    public void aSourceEntryNamesTheSolutionsOfItsRangeOrSection() throws Exception {
        // A null first argument makes this a source entry; 1-3 on page 5 expands to one GUID per
        // problem in order, and with no problem set given the entry reports A, the set of those
        // solutions.
        ConcordanceEntry range = new ConcordanceEntry(null, BookInfoManager.getInstance().getBookInfo(src), "1", "1", null, "1-3", "5");
        assertEquals(Arrays.asList(src + "_1_1_A_1_5", src + "_1_1_A_2_5", src + "_1_1_A_3_5"), Arrays.asList(range.getGUIDs()));
        assertEquals("A", range.getProblemSet());

        // A + page is looked up from the source: problem 6 sits on page 7.
        ConcordanceEntry pages = new ConcordanceEntry(null, BookInfoManager.getInstance().getBookInfo(src), "1", "1", null, "6", "+");
        assertEquals(Arrays.asList(src + "_1_1_A_6_7"), Arrays.asList(pages.getGUIDs()));

        // With + for both problems and page the entry takes the whole section 2, which holds only
        // B 1 on page 8.
        ConcordanceEntry section = new ConcordanceEntry(null, BookInfoManager.getInstance().getBookInfo(src), "1", "2", null, "+", "+");
        assertEquals(Arrays.asList(src + "_1_2_B_1_8"), Arrays.asList(section.getGUIDs()));

        try {
            // Passing range as the source makes this a destination entry, whose four problems
            // cannot pair with the source's three.
            new ConcordanceEntry(range, BookInfoManager.getInstance().getBookInfo(dest), "9", "1", null, "1-4", "5");
            fail("4 destination problems for 3 source problems");
        } catch (BelroRiaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("does not match source problem number count"));
        }
    }

    @Test
    public void problemNumbersAndRangesAreParsed() throws Exception {
        // 12a-c expands to each sub-problem, while the integer part stays 12.
        ProblemNumber subs = new ProblemNumber("12a-c");
        assertEquals(12, subs.getProblemNumberInt());
        assertEquals(Arrays.asList("12a", "12b", "12c"), Arrays.asList(subs.getSubProblems()));

        ProblemNumber prefixed = new ProblemNumber("Quiz-12");
        // Text before the digits is kept as the prefix, hyphen included, and getProblemNumber
        // returns prefix and number together.
        assertEquals("Quiz-", prefixed.getPrefix());
        assertEquals("Quiz-12", prefixed.getProblemNumber());
        assertEquals("b", new ProblemNumber("7b").getSubProblem());

        ProblemNumberRange range = new ProblemNumberRange(null, null, "5-9");
        assertEquals(5, range.getStart().getProblemNumberInt());
        assertEquals(9, range.getEnd().getProblemNumberInt());
        // The count includes both ends: 5 through 9 is 5 problems.
        assertEquals(5, range.getRealProblemNumberRange());
        // In 21-3b the start takes the sub-problem letter b, so its only sub-problem is 21b.
        assertEquals(Arrays.asList("21b"), Arrays.asList(new ProblemNumberRange(null, null, "21-3b").getStart().getSubProblems()));
        assertEquals("c", ProblemNumberRange.getSubProblemLetter("12c"));
        assertNull(ProblemNumberRange.getSubProblemLetter("12"));
    }
}

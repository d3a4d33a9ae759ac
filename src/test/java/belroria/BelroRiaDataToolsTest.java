/*
 * Runs the row fix-up and import tools and the load tester against one test book made once for the
 * class. load prepares the settings and adds the book before any test. clean undoes them and
 * deletes, by problem index prefix, the rows the tests added to TEST_ID_LOOKUP and
 * HOTMATHCOMMENTS_USER. Rows a test adds stay until clean runs, so tests share the same book.
 */
package belroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tools that fix up and import rows (load order, renamed problem indexes, tab files, the site's
 * log) and the load tester, each on rows made for the test.
 */
public class BelroRiaDataToolsTest {
    /**
     * Every problem index this class creates starts with this code, which is what the like
     * patterns in clean rely on.
     */
    static String book = SolutionTestData.code("d4t");
    static File home;

    @BeforeClass
    public static void load() throws Exception {
        ToolTestData.web();
        home = SolutionTestData.home();
        SolutionTestData.addBook(book, false);
    }

    @AfterClass
    public static void clean() throws Exception {
        ToolTestData.restore();
        // book + "%" matches the book_a and book_b rows of the import test and the renamed comment
        // row of the fix test.
        SolutionTestData.sql("delete from TEST_ID_LOOKUP where PROBLEMINDEX like ?", book + "%");
        SolutionTestData.sql("delete from HOTMATHCOMMENTS_USER where problemindex like ?", book + "%");
        SolutionTestData.removeBook(book);
    }

    @Test
    public void loadOrderFixUpTakesTheNumberOfTheProblemNumber() throws Exception {
        ProblemID p = SolutionTestData.addSolution(book, "12b");
        // Creating the object runs the fix-up; the problem number "12b" is expected to give load
        // order "12", the trailing letter dropped.
        new BelroRiaLoadOrderFixUp();
        assertEquals("12", SolutionTestData.value("select LOADORDER from SOLUTIONS where PROBLEMINDEX = ?", p.getGUID()));
    }

    @Test
    public void fixRenamesTheCommentedSolutionsToTheirGuids() throws Exception {
        // The old index holds a space and a colon ("Set A:3"); after the fix it is expected as
        // "SetA_3_30", the space gone and the colon turned into an underscore.
        String old = book + "_1_2_Set A:3_30";
        SolutionTestData.sql("insert into SOLUTIONS(PROBLEMINDEX,BOOKTITLE,PROBLEMNUMBER) values(?,?,'3')", old, book);
        SolutionTestData.sql("insert into HOTMATHCOMMENTS_USER(problemindex) values(?)", old);
        Fix.main(new String[0]);
        assertNull(SolutionTestData.value("select PROBLEMINDEX from SOLUTIONS where PROBLEMINDEX = ?", old));
        assertEquals("3", SolutionTestData.value("select PROBLEMNUMBER from SOLUTIONS where PROBLEMINDEX = ?", book + "_1_2_SetA_3_30"));
    }

    @Test
    public void dataImportInsertsEachLineIntoTheNamedColumns() throws Exception {
        // The remainder is below 1,000,000,000 in size, so the cast to int cannot overflow; id and
        // id + 1 become the ROWID values of the two rows.
        int id = (int) (System.nanoTime() % 1000000000);
        File file = new File(home, book + ".txt");
        // File layout: table name, then the column names joined by ':', then one row per line with
        // its values in that order.
        TestSettings.write(file, "TEST_ID_LOOKUP\nROWID:PROBLEMINDEX\n" + id + ":" + book + "_a\n" + (id + 1) + ":" + book + "_b\n");
        new DataImport().importData(file.getPath());
        assertEquals(book + "_b", SolutionTestData.value("select PROBLEMINDEX from TEST_ID_LOOKUP where ROWID = ?", id + 1));
    }

    @Test
    public void theSitesLogIsFixedUpThenReadIntoTheDatabase() throws Exception {
        File cwd = new File(home, "log-" + book);
        cwd.mkdirs();
        File raw = new File(cwd, "raw_log.txt");
        String user = book + "u";
        // Two login lines on different days around two solution lines whose dates cannot be read.
        TestSettings.write(raw, "L\tlogin\t" + user + "\tMon Mar 03 10:15:00 UTC 2008\n"
                + "SOLUTION\t" + book + "_x\t" + user + "\tnot a date\n" + "SOLUTION\t" + book + "_x\t" + user + "\tnot a date\n"
                + "L\tlogin\t" + user + "\tTue Mar 04 09:00:00 UTC 2008\n");
        new BelroRiaLogDetailsFixup(raw.getPath());
        String fixed = ToolTestData.read(new File(cwd, "raw_log.txt_fix"));
        // "Mon Mar 03 10:15:00 UTC 2008" is expected as "2008-3-3 ", with month and day unpadded.
        assertTrue(fixed, fixed.startsWith("L\tlogin\t" + user + "\t2008-3-3 "));
        // an unreadable date takes the one of the line before
        assertTrue(fixed, fixed.contains("SOLUTION\t" + book + "_x\t" + user + "\t2008-3-3 "));

        // The fixed text is stored as belroria_log.txt in the folder the database reader then runs
        // in.
        TestSettings.write(new File(cwd, "belroria_log.txt"), fixed);
        ToolTestData.run(cwd, BelroRiaLogDetailsFromDB.class);
        // Both login lines become rows; the latest one, from Mar 04, gives the max date
        // 2008-03-04.
        assertEquals("2", SolutionTestData.value("select count(*) from HOTMATHLOG where USERNAME = ? and TYPE = 'L'", user));
        assertEquals("2008-03-04", SolutionTestData.value("select max(date(MESSAGEDATE)) from HOTMATHLOG where USERNAME = ?", user));
        // Both solution lines are expected as stored, giving "book_x 2".
        assertEquals(book + "_x 2", SolutionTestData.value("select concat(PROBLEMINDEX, ' ', count(*)) from HOTMATHLOG_SOLUTIONS group by PROBLEMINDEX"));
    }

    @Test
    public void theFixupReadsTheLogsEnglishDatesWhateverTheDefaultLocale() throws Exception {
        File raw = new File(home, "log-de-" + book + ".txt");
        TestSettings.write(raw, "L\tlogin\tu\tMon Mar 03 10:15:00 UTC 2008\n");
        Locale locale = Locale.getDefault();
        // German month and day names differ from the log's English ones; the finally restores the
        // default so later tests run under the old locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            new BelroRiaLogDetailsFixup(raw.getPath());
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(ToolTestData.read(new File(raw.getPath() + "_fix")).startsWith("L\tlogin\tu\t2008-3-3 "));
    }

    @Test
    public void serverTesterRequestsTheTutorPageOfEachSolutionOfABook() throws Exception {
        SolutionTestData.addSolution(book, "1");
        BelroRiaServerTester tester = new BelroRiaServerTester("Belroria", 0);
        // The test site is started before doTest so its requests are answered and recorded, and
        // stopped even when doTest throws.
        ToolTestData.Site site = new ToolTestData.Site();
        try {
            tester.doTest(null, "1");
        } finally {
            site.stop();
        }
        assertFalse(site.requests.isEmpty());
        for (String url : site.requests) {
            String prefix = "http://tutor.example/tutor2/tutor.jsp?userkey=testuser&index=";
            assertTrue(url, url.startsWith(prefix));
            // The index parameter of each recorded request must be a stored PROBLEMINDEX, which
            // the lookup returns unchanged.
            assertEquals(url.substring(prefix.length()), SolutionTestData.value(
                    "select PROBLEMINDEX from SOLUTIONS where PROBLEMINDEX = ?", url.substring(prefix.length())));
        }
    }
}

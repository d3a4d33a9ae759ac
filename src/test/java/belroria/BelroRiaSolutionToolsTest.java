/*
 * Runs the export, error checker, evens remover, orphan finder, statistics and static page tools
 * on test books and checks the files, logs, console output and rows they leave. load adds one book
 * with solutions 5 and 6; only 5 gets a folder, holding its statement image st.gif. The evens and
 * statistics tests add books of their own, removed again in clean or a finally. The rows and files
 * are shared, so each test expects the state load built.
 */
package belroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command-line tools that export, check, count and publish the stored solutions, each run as its
 * users start it (or through its public call) on a book made for the test: a solution with its
 * statement figure in place and its step figure missing, and one with no image folder.
 */
public class BelroRiaSolutionToolsTest {
    // books sort first, so tools that walk every book reach them early
    static String book = SolutionTestData.code("a4t"), evens = SolutionTestData.code("a4e");
    /**
     * p5 has a folder holding st.gif; p6 has no folder at all.
     */
    static ProblemID p5, p6;
    static File home;

    @BeforeClass
    public static void load() throws Exception {
        ToolTestData.web();
        home = SolutionTestData.home();
        SolutionTestData.addBook(book, false);
        p5 = addSolution(book, "5");
        p6 = addSolution(book, "6");
        File dir = ToolTestData.solutionDir(p5);
        dir.mkdirs();
        TestSettings.write(new File(dir, "st.gif"), "GIF89a");
    }

    /** A solution whose XML quotes its attributes with '"', as the solution compiler writes them. */
    static ProblemID addSolution(String book, String number) throws Exception {
        ProblemID p = SolutionTestData.addSolution(book, number);
        // Replaces the stored XML with a copy that uses double quotes, so tests compare against
        // xml(p), not the single-quoted form.
        SolutionTestData.sql("update SOLUTIONS set SOLUTIONXML = ? where PROBLEMINDEX = ?", xml(p), p.getGUID());
        return p;
    }

    static String xml(ProblemID p) {
        return SolutionTestData.xml(p).replace('\'', '"');
    }

    @AfterClass
    public static void clean() throws Exception {
        ToolTestData.restore();
        SolutionTestData.removeBook(book);
        SolutionTestData.removeBook(evens);
    }

    @Test
    public void exportWritesEachSolutionsXmlWithItsImages() throws Exception {
        File cwd = new File(home, "export-" + book);
        // Run as a command-line tool from cwd, writing one folder per solution under out.
        ToolTestData.run(cwd, BelroRiaDatabaseExport.class, "-d", "out", "-book", book);

        // The exported file must equal the double-quoted XML stored for p5, and its image travels
        // with it.
        assertEquals(xml(p5), ToolTestData.read(new File(cwd, "out/" + p5.getGUID() + "/HMSol.xml")));
        assertTrue(new File(cwd, "out/" + p5.getGUID() + "/st.gif").exists());
        assertTrue(new File(cwd, "out/" + p6.getGUID() + "/HMSol.xml").exists());
    }

    @Test
    public void errorCheckerLogsMissingImagesAndFolders() throws Exception {
        File cwd = new File(home, "checker-" + book);
        ToolTestData.run(cwd, BelroRiaSolutionErrorChecker.class, "-book=" + book);

        String log = ToolTestData.read(new File(cwd, "solution_checker.log"));
        // f1.gif is missing from p5's folder and is logged with count 0; st.gif is present, so it
        // is never named.
        assertTrue(log, log.contains(p5.getGUID() + "([f1.gif] 0) missing"));
        assertFalse(log, log.contains("[st.gif]"));
        // p6 has no folder, so all its images are logged as missing together.
        assertTrue(log, log.contains(p6.getGUID() + "(all 0) solution directory missing"));
        // The book holds exactly p5 and p6.
        assertTrue(log, log.contains("Total Solutions: 2"));
    }

    @Test
    public void evensRemoverCountsThenDeletesTheEvenProblemsOfControlledBooksHidingThem() throws Exception {
        SolutionTestData.addBook(evens, true);
        // A controlled book that hides even problems is the case the remover acts on.
        SolutionTestData.sql("update BOOKINFO set SHOWEVENS = FALSE where TEXTCODE = ?", evens);
        ProblemID odd = addSolution(evens, "3"), even = addSolution(evens, "4");
        File cwd = new File(home, "evens-" + evens);

        // Without -delete the remover only reports, so the even row is still there.
        String out = ToolTestData.run(cwd, BelroRiaSolutionEvensRemover.class);
        assertTrue(out, out.contains("Checking Book: " + evens));
        assertEquals(even.getGUID(), SolutionTestData.value("select PROBLEMINDEX from SOLUTIONS where PROBLEMINDEX = ?", even.getGUID()));

        // With -delete the even row goes and the odd one stays.
        ToolTestData.run(cwd, BelroRiaSolutionEvensRemover.class, "-delete");
        assertNull(SolutionTestData.value("select PROBLEMINDEX from SOLUTIONS where PROBLEMINDEX = ?", even.getGUID()));
        assertEquals(odd.getGUID(), SolutionTestData.value("select PROBLEMINDEX from SOLUTIONS where PROBLEMINDEX = ?", odd.getGUID()));
        // the even problems of an uncontrolled book stay
        assertEquals(p6.getGUID(), SolutionTestData.value("select PROBLEMINDEX from SOLUTIONS where PROBLEMINDEX = ?", p6.getGUID()));
    }

    @Test
    public void orphanFinderDeletesTheFoldersOfSolutionsNoLongerStored() throws Exception {
        File dir = new File(home, "orphans-" + book);
        // kept is named by p5's GUID, a stored solution; orphan and single use problem numbers 99
        // and 98, which have no row.
        File kept = new File(dir, p5.getSolutionPath() + "/" + p5.getGUID());
        File orphan = new File(dir, p5.getSolutionPath() + "/" + book + "_1_2_Ex_99_30");
        File single = new File(dir, p5.getSolutionPath() + "/" + book + "_1_2_Ex_98_30");
        for (File f : new File[] { kept, orphan, single }) {
            f.mkdirs();
            TestSettings.write(new File(f, "index.html"), "page");
        }
        TestSettings.write(new File(kept, "st.gif"), "GIF89a");
        // orphan gets an image besides index.html, single gets index.html only; both are deleted
        // later.
        TestSettings.write(new File(orphan, "st.gif"), "GIF89a");

        // The first run only lists: the output names the orphan folder after "orhpan " and the
        // folder is left on disk.
        String out = ToolTestData.run(dir, BelroRiaSolutionOrphanFinder.class, "-dir=" + dir.getPath());
        assertTrue(out, out.contains("orhpan " + orphan.getName()));
        assertTrue(orphan.exists());

        ToolTestData.run(dir, BelroRiaSolutionOrphanFinder.class, "-dir=" + dir.getPath(), "-delete=true");
        assertFalse(orphan.exists());
        assertFalse(single.exists());
        // After -delete=true the unstored folders are gone while the stored solution's page
        // remains.
        assertTrue(new File(kept, "index.html").exists());
    }

    @Test
    public void statisticsHoldOneRowPerSolution() throws Exception {
        // a book whose code holds an apostrophe is counted too
        String quoted = book + "'s";
        SolutionTestData.addBook(quoted, false);
        // p6 is moved to the quoted book for the run and put back in the finally, even if
        // getStatistics throws.
        SolutionTestData.sql("update SOLUTIONS set BOOKTITLE = ? where PROBLEMINDEX = ?", quoted, p6.getGUID());
        try {
            new BelroRiaSolutionStatistics().getStatistics();
        } finally {
            SolutionTestData.sql("update SOLUTIONS set BOOKTITLE = ? where PROBLEMINDEX = ?", book, p6.getGUID());
            SolutionTestData.removeBook(quoted);
        }
        // p5's row is expected to hold 0 images, 2 figures and 4 step units.
        assertEquals("0 2 4", SolutionTestData.value("select concat(IMAGES,' ',FIGURES,' ',STEPUNITS) from SOLUTIONSTATS where PROBLEMINDEX = ?", p5.getGUID()));
        // Exactly one row, though p6 was counted under the quoted book.
        assertEquals("1", SolutionTestData.value("select count(*) from SOLUTIONSTATS where PROBLEMINDEX = ?", p6.getGUID()));
    }

    @Test
    public void staticBuilderSavesTheSitesTutorPageOfEachSolution() throws Exception {
        // The test site answers the builder's page requests and is stopped even when the build
        // throws.
        ToolTestData.Site site = new ToolTestData.Site();
        try {
            new BelroRiaSolutionStaticBuilder().buildStaticPages();
        } finally {
            site.stop();
        }
        // The saved page is the site's answer: "page " followed by the tutor URL requested for p5.
        assertEquals("page http://tutor.example/tutor2/tutor.jsp?index=" + p5.getGUID(),
                ToolTestData.read(new File(ToolTestData.solutionDir(p5), "index.html")));
    }
}

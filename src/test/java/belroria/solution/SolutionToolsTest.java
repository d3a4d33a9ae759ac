/*
 * Runs the command-line tools of belroria.solution on a book made for the class, each under the
 * tests' own web base. The tools are StaticWriter, SolutionFixupWriteStatic, SolutionFixupTokens,
 * SolutionXMLProcessor, SolutionWalker, OrphanSolutions and SolutionIndexManager. load prepares
 * the web base, adds the book with one solution p5 and puts a statement image in an images folder
 * that the writers copy from. clean restores the web base and removes the book. Most tests run a
 * tool through ToolTestData.run and then read the files or database rows it left.
 */
package belroria.solution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import belroria.BelroRiaProperties;
import belroria.ProblemID;
import belroria.SolutionTestData;
import belroria.TestSettings;
import belroria.ToolTestData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sb.util.SbException;

/**
 * The command-line tools of solution/ that write the static pages of a book, fix its solutions' tokens,
 * save the site's pages, count its step units and find leftover folders, each on a book made for the
 * test, under the tests' own web base.
 */
public class SolutionToolsTest {
    // the book sorts first, so tools that walk every book reach it early
    static String book = SolutionTestData.code("a4s");
    /**
     * p5 is the only solution in the book; images is the folder the writers copy figures from.
     */
    static ProblemID p5;
    static File home, images;

    @BeforeClass
    public static void load() throws Exception {
        ToolTestData.web();
        home = SolutionTestData.home();
        SolutionTestData.addBook(book, false);
        p5 = SolutionTestData.addSolution(book, "5");
        // st.gif is placed under images-<book>/<solution path>/<GUID>, the same layout the writers
        // output, so a copy shows up in the same relative folder.
        images = new File(home, "images-" + book);
        File dir = new File(images, p5.getSolutionPath() + "/" + p5.getGUID());
        dir.mkdirs();
        TestSettings.write(new File(dir, "st.gif"), "GIF89a");
    }

    @AfterClass
    public static void clean() throws Exception {
        ToolTestData.restore();
        SolutionTestData.removeBook(book);
    }

    @Test
    public void staticWriterWritesTheBooksPagesAndIndexThenOnlyTheDirtyOnes() throws Exception {
        File out = new File(home, "static-" + book);
        // -solutionsindex=true also writes inmh_list.html into the solution's folder of the web
        // base.
        ToolTestData.run(home, StaticWriter.class, "-book=" + book, "-output=" + out, "-images=" + images, "-solutionsindex=true");

        File dir = new File(out, p5.getSolutionPath() + "/" + p5.getGUID());
        assertTrue(ToolTestData.read(new File(dir, "tutor_steps.html")).contains("hm_tutor_" + p5.getGUID()));
        assertTrue(ToolTestData.read(new File(dir, "index.html")).contains(p5.getGUID()));
        assertTrue(new File(dir, "st.gif").exists());
        assertTrue(new File(ToolTestData.solutionDir(p5), "inmh_list.html").exists());
        assertTrue(ToolTestData.read(new File(out, "index.html"))
                .contains("href=\"" + p5.getSolutionPath() + "/" + p5.getGUID() + "/index.html\""));
        assertNotNull(SolutionTestData.value("select STATIC_WRITTEN from SOLUTIONS where PROBLEMINDEX = ?", p5.getGUID()));

        // The first run set STATIC_WRITTEN, so with -onlydirty the second run finds no solution to
        // write.
        String again = ToolTestData.run(home, StaticWriter.class, "-book=" + book, "-output=" + out, "-onlydirty=true");
        assertTrue(again, again.contains("solutions to be written: 0"));
    }

    @Test
    public void staticWriterInTheBackgroundLogsUnderTheTempFolder() throws Exception {
        // The returned link is "/temp/<folder>"; substring(6) drops "/temp/" to name the folder
        // under the temp directory.
        String link = StaticWriter.writeSolutionsForAsync(book);
        assertTrue(link, link.startsWith("/temp/"));
        File log = new File(BelroRiaProperties.getInstance().getTempDirectory(), link.substring(6) + "/log.txt");
        // This polls up to 300 times at 100 ms, about 30 seconds, until the log reports "solutions
        // written".
        for (int i = 0; i < 300 && !(log.exists() && ToolTestData.read(log).contains("solutions written")); i++)
            Thread.sleep(100);
        assertTrue(ToolTestData.read(log).contains("writing solutions for: " + book));
        assertTrue(new File(ToolTestData.solutionDir(p5), "tutor_steps.html").exists());
    }

    @Test
    public void fixupWriteStaticRendersEachSolutionIntoItsIndexWithItsDefaultTutor() throws Exception {
        File out = new File(home, "fixup-" + book);
        ToolTestData.run(home, SolutionFixupWriteStatic.class, "-book=" + book, "-output=" + out, "-images=" + images);
        File dir = new File(out, p5.getSolutionPath() + "/" + p5.getGUID());
        assertTrue(ToolTestData.read(new File(dir, "index.html")).contains("hm_tutor_" + p5.getGUID()));
        assertTrue(new File(dir, "st.gif").exists());
    }

    @Test
    public void fixupTokensReplacesTheTokensAndRewritesTheStaticPage() throws Exception {
        // The piSign token in the stored XML becomes inline markup, and the solution's static
        // index in the web base is rewritten with it.
        ToolTestData.run(home, SolutionFixupTokens.class, "-book=" + book);
        String xml = SolutionTestData.value("select SOLUTIONXML from SOLUTIONS where PROBLEMINDEX = ?", p5.getGUID());
        assertTrue(xml, xml.contains("Find <i>&pi;</i> r<sup>2</sup>"));
        assertTrue(ToolTestData.read(new File(ToolTestData.solutionDir(p5), "index.html")).contains("<i>&pi;</i>"));
    }

    @Test
    public void xmlProcessorSavesTheSitesStaticPageOfEachUnprocessedSolution() throws Exception {
        File out = new File(home, "processed-" + book);
        // Site records the requests that reach it and is stopped in finally even if an assertion
        // fails.
        ToolTestData.Site site = new ToolTestData.Site();
        try {
            new SolutionXMLProcessor("", out.getPath(), "Belroria");
            // The saved index.html is the body the site returned for p5's tutor_static.jsp page.
            assertEquals("page http://tutor-host.example/tutor2/tutor_static.jsp?template=template_sample&index=" + p5.getGUID(),
                    ToolTestData.read(new File(out, p5.getSolutionPath() + "/" + p5.getGUID() + "/index.html")));
            site.requests.clear();
            // After the first run, a second run sends no request for p5.
            new SolutionXMLProcessor("", out.getPath(), "Belroria");
            assertFalse(site.requests.toString(), site.requests.toString().contains(p5.getGUID()));
        } finally {
            site.stop();
        }
    }

    @Test
    public void walkerCountsTheUnitsOfEachSolution() throws Exception {
        try {
            // The walk runs in the constructor. An SbException is printed and ignored, because
            // p5's counts are written before a later book can stop the walk.
            new SolutionWalker();
        } catch (SbException e) {
            // a broken solution of another book ends the walk; this test's book comes first
            e.printStackTrace();
        }
        // The SOLUTION_INFO row holds, in order, compiler version 3.2 and one step, one hint, one
        // question and one proof.
        assertEquals("3.2 1 1 1 1", SolutionTestData.value("select concat(compiler_version,' ',step_count,' ',hint_count,' ',"
                + "question_count,' ',proof_count) from SOLUTION_INFO where problemindex = ?", p5.getGUID()));
    }

    @Test
    public void orphanSolutionsDeletesTheFoldersOfSolutionsNoLongerStored() throws Exception {
        // This folder belongs to a problem 99 that is not in SOLUTIONS; kept is the folder of the
        // stored p5.
        File orphan = new File(ToolTestData.web(), "help/solutions/" + p5.getSolutionPath() + "/" + book + "_1_2_Ex_99_30");
        orphan.mkdirs();
        TestSettings.write(new File(orphan, "index.html"), "old");
        File kept = ToolTestData.solutionDir(p5);
        kept.mkdirs();
        TestSettings.write(new File(kept, "index.html"), "page");

        // With false the orphan folder stays; with true it is deleted and the stored solution's
        // folder is kept.
        new OrphanSolutions(false);
        assertTrue(orphan.exists());
        new OrphanSolutions(true);
        assertFalse(orphan.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void indexManagerListsTheBooks() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // main prints to System.out, so output is captured here and the original stream is put
        // back in finally.
        System.setOut(new PrintStream(out, true));
        try {
            SolutionIndexManager.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString().contains("Book: " + book + "\n"));
    }
}

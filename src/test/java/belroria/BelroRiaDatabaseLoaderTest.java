/*
 * Runs the solution loader over folders built on disk and checks the SOLUTIONS rows, copied
 * images, static pages and upload results it leaves. Two test books are made once for the class:
 * an ordinary one and a controlled one, both removed in clean. Each test writes HMSol.xml plus an
 * image per solution folder through folder, then calls parseDirectory on the parent.
 */
package belroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import belroria.upload.UploadResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The loader finds every HMSol.xml below the folders it is given, stores each solution in SOLUTIONS,
 * copies its images (names lowercased) and writes its static page; controlled books keep no even
 * problems.
 */
public class BelroRiaDatabaseLoaderTest {
    /**
     * The second addBook argument marks the second code as the controlled book.
     */
    static String book = SolutionTestData.code("l4b"), controlled = SolutionTestData.code("l4c");
    static File home;

    @BeforeClass
    public static void load() throws Exception {
        ToolTestData.web();
        home = SolutionTestData.home();
        SolutionTestData.addBook(book, false);
        SolutionTestData.addBook(controlled, true);
    }

    @AfterClass
    public static void clean() throws Exception {
        ToolTestData.restore();
        SolutionTestData.removeBook(book);
        SolutionTestData.removeBook(controlled);
    }

    /** A solution folder as the site's staff upload it: HMSol.xml with its images. */
    static void folder(File dir, ProblemID p) throws Exception {
        dir.mkdirs();
        TestSettings.write(new File(dir, "HMSol.xml"), SolutionTestData.xml(p));
        // The image name is upper case so the test can check that the copy is stored as st.gif.
        TestSettings.write(new File(dir, "ST.GIF"), "GIF89a");
    }

    static List<String> guids(UploadResults results) {
        List<String> list = new ArrayList<String>();
        for (ProblemID p : results.getUploadedSolutions())
            list.add(p.getGUID());
        return list;
    }

    @Test
    public void everySolutionBelowTheFolderIsStoredWithItsImagesAndStaticPage() throws Exception {
        File src = new File(home, "load-" + book);
        ProblemID p5 = new ProblemID(book, "1", "2", "5", "Ex", 30), p7 = new ProblemID(book, "1", "2", "7a", "Ex", 30);
        folder(new File(src, "one"), p5);
        // Nested two levels down, so the loader has to walk below direct children to find it.
        folder(new File(src, "two/deeper"), p7);

        // The second test passes false here and then finds no image copied, so this flag switches
        // image copying.
        BelroRiaDatabaseLoader loader = new BelroRiaDatabaseLoader("MySQLBelroRia_Local", true);
        loader.parseDirectory(src.getPath());

        assertEquals("tester", SolutionTestData.value("select INPUTTER from SOLUTIONS where PROBLEMINDEX = ?", p5.getGUID()));
        // Problem number "7a" gives load order 7, while the stored XML keeps "7a".
        assertEquals("7", SolutionTestData.value("select LOADORDER from SOLUTIONS where PROBLEMINDEX = ?", p7.getGUID()));
        assertTrue(SolutionTestData.value("select SOLUTIONXML from SOLUTIONS where PROBLEMINDEX = ?", p7.getGUID())
                .contains("problemnumber='7a'"));
        File dir = ToolTestData.solutionDir(p5);
        assertTrue(new File(dir, "st.gif").exists());
        // The tutor steps page is expected to name the solution's GUID in "hm_tutor_" + GUID.
        assertTrue(ToolTestData.read(new File(dir, "tutor_steps.html")).contains("hm_tutor_" + p5.getGUID()));
        assertTrue(new File(dir, "index.html").exists());
        assertTrue(guids(loader.getResults()).contains(p7.getGUID()));
        assertEquals(book, loader.getResults().getTextCode());
    }

    @Test
    public void aControlledBookKeepsNoEvenProblemsAndNoImagesAreCopiedWhenTurnedOff() throws Exception {
        File src = new File(home, "load-" + controlled);
        // Problem 3 is odd and 4 is even, both in the controlled book.
        ProblemID odd = new ProblemID(controlled, "2", "1", "3", "A", 8), even = new ProblemID(controlled, "2", "1", "4", "A", 8);
        folder(new File(src, "odd"), odd);
        folder(new File(src, "even"), even);

        BelroRiaDatabaseLoader loader = new BelroRiaDatabaseLoader("MySQLBelroRia_Local", false);
        loader.parseDirectory(src.getPath());

        assertFalse(new File(ToolTestData.solutionDir(odd), "st.gif").exists());
        assertEquals(odd.getGUID(), SolutionTestData.value("select PROBLEMINDEX from SOLUTIONS where PROBLEMINDEX = ?", odd.getGUID()));
        // The even problem of the controlled book is not stored and gets no solution folder.
        assertNull(SolutionTestData.value("select PROBLEMINDEX from SOLUTIONS where PROBLEMINDEX = ?", even.getGUID()));
        assertTrue(!ToolTestData.solutionDir(even).exists());
        // the skipped solution is still among the results the upload's post-process is given
        assertTrue(guids(loader.getResults()).contains(even.getGUID()));
    }
}

/*
 * Builds small books in the database with BookTestData, writes their indexes and checks the files
 * written. BookIndex writes the JS index and one page file per page, and must replace what was in
 * the book's folder. Its page range runs from the first page with a solution to the last. The
 * background run, started by writeIndexesForAsync and checked by polling for its file, writes only
 * books whose solutions are newer than their STATIC_INDEX_WRITTEN. BookVistorManager with the tree
 * visitor writes linked pages for the book, each chapter, section and problem set. The books are
 * removed in clean().
 */
package belroria.book;

import static belroria.SolutionTestData.code;
import static belroria.SolutionTestData.sql;
import static belroria.SolutionTestData.value;
import static belroria.book.BookTestData.*;
import static org.junit.Assert.*;

import belroria.BelroRiaProperties;
import belroria.ProblemID;
import belroria.TestSettings;
import belroria.book.visitor.BookVisitorImplTreeIndex;
import belroria.book.visitor.BookVistorManager;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sb.util.SbFile;

/**
 * Writes the JS book index and the tree index of small made-up books, and the background run that
 * rewrites only books with new solutions.
 */
public class BookIndexTest {

    /**
     * Three books: one with solutions on pages 3 to 6, one whose solutions start at page 0, and
     * one with no solutions.
     */
    static String book = code("bit");
    static String bookFromZero = code("biz");
    static String bookEmpty = code("bie");
    static ProblemID p4;
    static File out;

    @BeforeClass
    public static void load() throws Exception {
        out = new File(BookTestData.home(), "bookindex-" + book);
        addBook(book, "Index Test Algebra");
        addSolution(book, "1", "1", "Exercises", "1", 3);
        // p4 is the page 4 solution in set Exercises; the page files and the tree index are
        // checked for links to it.
        p4 = addSolution(book, "1", "2", "Exercises", "2", 4);
        addSolution(book, "1", "2", "Review", "3", 4);
        addSolution(book, "2", "1", "Exercises", "10", 6);
        // A section named "Chapter Review" checks how names with spaces and capitals become file
        // names in the tree index.
        addSolution(book, "2", "Chapter Review", "Exercises", "11", 5);
        addBook(bookFromZero, "Starts at Zero");
        addSolution(bookFromZero, "1", "1", "A", "1", 0);
        addSolution(bookFromZero, "1", "1", "A", "2", 2);
        addBook(bookEmpty, "No Solutions");
    }

    @AfterClass
    public static void clean() throws Exception {
        removeBook(book);
        removeBook(bookFromZero);
        removeBook(bookEmpty);
    }

    @Test
    public void writesTheIndexAndOnePageFilePerPageAndMarksTheBook() throws Exception {
        // A page far outside the book's range is written first, to check that writing the index
        // replaces the old contents of the folder.
        File stale = new File(out, book + "/p_00099.html");
        stale.getParentFile().mkdirs();
        TestSettings.write(stale, "old");

        new BookIndex(book, out.getPath(), "index.html", null).writeIndexes(new File(TestSettings.home(), "tmp").getPath());

        File dir = new File(out, book);
        String index = new SbFile(new File(dir, "index.html")).getFileContents().toString("\n");
        assertTrue(index, index.contains("<option value=\"4\" selected=\"selected\">4</option>"));
        assertTrue(index, index.contains("tutor_frame"));
        // File names carry the page padded to five digits; only pages 3 to 6 get a file, so
        // neither 2 nor 7 exists.
        for (int p = 3; p <= 6; p++)
            assertTrue("page " + p, new File(dir, "p_0000" + p + ".html").exists());
        assertFalse(new File(dir, "p_00002.html").exists());
        assertFalse(new File(dir, "p_00007.html").exists());
        assertFalse("the old index is replaced", stale.exists());

        // The test expects file p_00005 to hold the links of the page 4 solutions, among them p4's
        // embedded GUID link and its Review set.
        String page5 = new SbFile(new File(dir, "p_00005.html")).getFileContents().toString("\n");
        assertTrue(page5, page5.contains("javascript:gotoEmbeddedGUID('" + p4.getGUID() + "')"));
        assertTrue(page5, page5.contains("Page 4: Review"));
        // STATIC_INDEX_WRITTEN being set is what lets the background run treat the book as
        // written.
        assertNotNull(value("select STATIC_INDEX_WRITTEN from BOOKINFO where TEXTCODE = ?", book));
    }

    @Test
    public void thePagesRunFromTheFirstToTheLastPageWithSolutions() throws Exception {
        BookIndex bi = new BookIndex(book, out.getPath(), "index.html", null);
        // The range is the lowest and highest PAGENUMBER: 3 and 6. A lowest page of 0 is raised to
        // 1, and a book without solutions gives 0 and 0.
        assertEquals(3, bi.getMinPage());
        assertEquals(6, bi.getMaxPage());

        BookIndex zero = new BookIndex(bookFromZero, out.getPath(), "index.html", null);
        assertEquals("a book starting at page 0 is indexed from page 1", 1, zero.getMinPage());
        assertEquals(2, zero.getMaxPage());

        BookIndex empty = new BookIndex(bookEmpty, out.getPath(), "index.html", null);
        assertEquals(0, empty.getMinPage());
        assertEquals(0, empty.getMaxPage());
    }

    @Test
    public void theBackgroundRunRewritesOnlyBooksWithNewSolutions() throws Exception {
        // Both books start with the prefix, so the pattern prefix% passed below selects just these
        // two.
        String prefix = code("bia");
        String clean = prefix + "a", dirty = prefix + "b";
        File dir = new File(TestSettings.home(), "async-" + prefix);
        BelroRiaProperties.getInstance().getPropertiesObject().setProperty("BookIndexDir", dir.getPath());
        try {
            addBook(clean, "Clean");
            addSolution(clean, "1", "1", "A", "1", 1);
            // A written date one day ahead is later than the solution's CREATEDATE of now(), so
            // the clean book counts as up to date; the dirty book has no date.
            sql("update BOOKINFO set STATIC_INDEX_WRITTEN = date_add(now(), interval 1 day) where TEXTCODE = ?", clean);
            addBook(dirty, "Dirty");
            addSolution(dirty, "1", "1", "A", "1", 1);

            // The work runs in the background; the call returns a log path under /temp/ right
            // away.
            String log = BookIndex.writeIndexesForAsync(prefix + "%", true);
            assertTrue(log, log.startsWith("/temp/"));
            File written = new File(dir, dirty + "/p_00001.html");
            // Polls up to 200 times at 100 ms, about 20 seconds, for the dirty book's first page.
            for (int i = 0; i < 200 && !written.exists(); i++)
                Thread.sleep(100);
            assertTrue(written.exists());
            assertFalse(new File(dir, clean).exists());
        } finally {
            // The BookIndexDir property is removed so that later tests do not write into this
            // folder.
            BelroRiaProperties.getInstance().getPropertiesObject().remove("BookIndexDir");
            removeBook(clean);
            removeBook(dirty);
        }
    }

    @Test
    public void theTreeIndexHasAPageForTheBookEachChapterSectionAndProblemSet() throws Exception {
        File base = new File(TestSettings.home(), "tree-" + book);
        BookVistorManager.visitBooks(book, new BookVisitorImplTreeIndex(base.getPath()));

        File dir = new File(base, "bookindexes2/" + book);
        String index = new SbFile(new File(dir, "index.html")).getFileContents().toString("\n");
        // The book page links to chapter_1 and chapter_2, chapter 1 links to section_1_2, and that
        // section links to its problem sets by lower-case set name.
        assertTrue(index, index.contains("<a href=\"chapter_1.html\">Chapter 1</a>"));
        assertTrue(index, index.contains("<a href=\"chapter_2.html\">Chapter 2</a>"));
        String chapter = new SbFile(new File(dir, "chapter_1.html")).getFileContents().toString("\n");
        assertTrue(chapter, chapter.contains("<a href=\"section_1_2.html\">Section 2</a>"));
        String section = new SbFile(new File(dir, "section_1_2.html")).getFileContents().toString("\n");
        assertTrue(section, section.contains("<a href=\"problems_1_2_review.html\">Problem Set Review</a>"));
        String problems = new SbFile(new File(dir, "problems_1_2_exercises.html")).getFileContents().toString("\n");
        assertTrue(problems, problems.contains("<a href=\"" + p4.getSolutionPath_Full() + "\">Problem: 2</a>"));
        assertTrue(problems, problems.contains("<a href=\"chapter_1.html\">Chapter 1</a> &gt; <a href=\"section_1_2.html\">"));
        // The section file keeps the space of "Chapter Review" in lower case, while its
        // problem-set file name drops it: "section_2_chapter review.html" links to
        // "problems_2_chapterreview_exercises.html".
        String review = new SbFile(new File(dir, "section_2_chapter review.html")).getFileContents().toString("\n");
        assertTrue(review, review.contains("<a href=\"problems_2_chapterreview_exercises.html\">"));
        assertTrue(new File(dir, "problems_2_chapterreview_exercises.html").exists());
    }
}

/*
 * Tests the generic textbook model and the static site writer against BOOK_TOC, SOLUTIONS and
 * GT_CONFIG rows inserted under a fresh book code. load inserts chapters, sections and problems
 * out of number order, then starts a localhost HTTP server that answers every request under
 * /gt/templates/ with "page " followed by the request URI. The model test checks sort order,
 * neighbour links, statement cleansing and the cache. The writer test saves pages through that
 * server and compares each file with the URL the writer requested. clean stops the server and
 * removes the book.
 */
package belroria.generic;

import static belroria.SolutionTestData.code;
import static belroria.SolutionTestData.sql;
import static belroria.SolutionTestData.value;
import static belroria.book.BookTestData.*;
import static org.junit.Assert.*;

import belroria.SolutionManager;
import belroria.TestSettings;
import belroria.book.BookTestData;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import sb.util.SbFile;

/**
 * The generic textbook model read from BOOK_TOC and SOLUTIONS, and the static site BookWriter saves
 * from the GT pages (served here by a local HTTP server that answers with the URL it was asked).
 */
public class GenericTextbookTest {

    static String book = code("gtt");
    /**
     * A base TOC id offset by the clock, so rows from one run don't clash with rows left by
     * another; the chapters and sections use id+1 to id+5.
     */
    static int id = 900000000 + (int) (System.nanoTime() % 90000000);
    static HttpServer server;

    @BeforeClass
    public static void load() throws Exception {
        BookTestData.home();
        addBook(book, "GT Test Algebra");
        // chapter 10 is read first (by TITLE), chapter 2 must still come first
        toc(id, 1, 0, 0, "GT Test Algebra");
        toc(id + 1, 2, id, 10, "Alpha");
        toc(id + 2, 2, id, 2, "Beta");
        // Both sections of chapter 2 (parent id+2) are inserted with number 2 before number 1, so
        // the test can show they come back sorted by TITLE_NUMBER and not in insertion order.
        toc(id + 3, 3, id + 2, 2, "A second section");
        toc(id + 4, 3, id + 2, 1, "B first section");
        toc(id + 5, 3, id + 1, 1, "Only section");
        // Problems 10, 2 and 3 of section 2.1 go in out of order; the model must give 2, 3, 10, a
        // numeric sort, where text order would put 10 first.
        addSolution(book, "2", "1", "Exercises", "10", 5);
        addSolution(book, "2", "1", "Exercises", "2", 5);
        addSolution(book, "2", "1", "Exercises", "3", 6);
        addSolution(book, "2", "2", "Exercises", "1", 7);
        addSolution(book, "10", "1", "Exercises", "1", 20);
        // One active and one inactive site for the same book; only the active one should get a
        // directory from the writer.
        sql("insert into GT_CONFIG(NAME,TEXTCODE,TITLE,TEMPLATE,IS_ACTIVE) values(?,?,'GT Test',NULL,1)", book + "_site", book);
        sql("insert into GT_CONFIG(NAME,TEXTCODE,TITLE,TEMPLATE,IS_ACTIVE) values(?,?,'Off',NULL,0)", book + "_off", book);

        // Port 0 lets the system pick a free port, which the writer test reads back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/gt/templates/", x -> {
            // Echoing the path and query lets each saved file show which template and parameters
            // the writer asked for.
            byte[] body = ("page " + x.getRequestURI()).getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            OutputStream os = x.getResponseBody();
            os.write(body);
            os.close();
        });
        server.start();
    }

    @AfterClass
    public static void clean() throws Exception {
        server.stop(0);
        removeBook(book);
    }

    /**
     * Inserts one table-of-contents row; level 1 is the book, 2 a chapter, 3 a section, and parent
     * is the TOC id of the row above it.
     */
    static void toc(int tocId, int level, int parent, int number, String title) throws Exception {
        sql("insert into BOOK_TOC(ID,TEXTCODE,LEVEL,PARENT,TITLE_NUMBER,TITLE) values(?,?,?,?,?,?)", tocId, book, level, parent,
                number, title);
    }

    @Test
    public void theBookHoldsItsChaptersSectionsAndProblemsInNumberOrder() throws Exception {
        Book b = GTBookManager.getBook(book);
        assertEquals("GT Test Algebra", b.getTitle());
        Chapter[] chapters = b.getChapters();
        assertEquals(2, chapters[0].getChapterNumber());
        assertEquals(10, chapters[1].getChapterNumber());
        Section[] sections = chapters[0].getSections();
        assertEquals("B first section", sections[0].getTitle());
        assertEquals("A second section", sections[1].getTitle());

        Problem[] problems = b.getProblems();
        String order = "";
        for (Problem p : problems)
            order += p.getProblemID().getChapter() + "." + p.getProblemID().getSection() + "." + p.getProblemNumber() + " ";
        assertEquals("2.1.2 2.1.3 2.1.10 2.2.1 10.1.1 ", order);

        // After sorting, problems[1] is 2.1.3, which sits between 2.1.2 and 2.1.10, so it has both
        // a previous and a next problem.
        Problem p3 = problems[1];
        assertEquals(problems[0].getProblemID().getGUID(), b.getPrevGUID(p3.getProblemID().getGUID()));
        assertEquals(problems[2].getProblemID().getGUID(), b.getNextGUID(p3.getProblemID().getGUID()));
        // problems[2] is 2.1.10, the last of section 2.1, so its next GUID is empty even though
        // 2.2.1 follows it in the book.
        assertEquals("the last of its set has no next", "", problems[2].getNextGUID());

        String statement = p3.getProblemStatementCleansed();
        assertTrue(statement, statement.contains("Solve <i>x + 3 = 0</i>."));
        assertFalse(statement, statement.contains("script"));

        // A second lookup returns the same cached Book until SolutionManager.flushCache clears it.
        assertSame(b, GTBookManager.getBook(book));
        SolutionManager.flushCache();
        assertNotSame("the solution cache flush drops the loaded books", b, GTBookManager.getBook(book));
    }

    @Test
    public void theWriterSavesTheLessonSectionAndContentsPagesOfEachActiveSite() throws Exception {
        File out = new File(TestSettings.home(), "gt-" + book);
        // The writer fetches each page from the local server and writes it under out, in one
        // subdirectory per active GT_CONFIG name.
        new BookWriter(book, "http://localhost:" + server.getAddress().getPort(), out.getPath()).writeIndex();

        File site = new File(out, book + "_site");
        assertEquals("page /gt/templates/generic/gt_level_0.jsp?book=" + book + "&chapter=2", read(site, "chapter_2_lesson.html"));
        // The site title "GT Test" reaches the query URL-encoded, with its space as "+".
        assertEquals("page /gt/templates/generic/gt_level_1.jsp?name=" + book + "_site&book=" + book
                + "&chapter=2&section=1&title=GT+Test", read(site, "section_2_1.html"));
        assertTrue(new File(site, "section_2_2.html").exists());
        assertTrue(new File(site, "section_10_1.html").exists());
        assertTrue(new File(site, "chapter_10_lesson.html").exists());
        assertEquals("page /gt/templates/generic/gt_book.jsp?book=" + book + "&title=GT+Test", read(site, "index.html"));
        assertEquals("page /gt/templates/generic/gt_book_popup.jsp?book=" + book + "&title=GT+Test",
                read(site, "index_toc_popup.html"));
        assertFalse("inactive site", new File(out, book + "_off").exists());
    }

    static String read(File dir, String name) throws Exception {
        return new SbFile(new File(dir, name)).getFileContents().toString("\n");
    }
}

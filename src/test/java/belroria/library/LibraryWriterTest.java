/*
 * Runs LibraryWriter against a local HTTP server that answers /booklist.jsp with "books of" plus
 * the decoded query. The saved page therefore shows the request made for each subject. Setup adds
 * a book in a subject category unique to the run and starts the server; cleanup stops the server
 * and removes the book.
 */
package belroria.library;

import static belroria.SolutionTestData.code;
import static belroria.SolutionTestData.sql;
import static belroria.SolutionTestData.value;
import static belroria.book.BookTestData.*;
import static org.junit.Assert.*;

import belroria.TestSettings;
import belroria.book.BookTestData;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import sb.util.SbFile;

/** Saves one library page per subject, fetched from the site's book list page (served here by a local HTTP server). */
public class LibraryWriterTest {

    static String book = code("lwt");
    static String subject = "Library Test: " + book;
    static HttpServer server;

    @BeforeClass
    public static void load() throws Exception {
        BookTestData.home();
        addBook(book, "Library Test Book");
        sql("insert into BOOKINFO_CATEGORIES(textcode, category, loadorder) values(?,?,1)", book, subject);
        // Port 0 lets the system choose a free port, which the test reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/booklist.jsp", x -> {
            // Decoding the raw query restores the subject as sent, including its space and colon.
            byte[] body = ("books of " + URLDecoder.decode(x.getRequestURI().getRawQuery(), "UTF-8")).getBytes("UTF-8");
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

    @Test
    public void writesOnePageForEachSubjectFromTheBookList() throws Exception {
        File out = new File(TestSettings.home(), "library-" + book);
        new LibraryWriter().writeLibrary("http://localhost:" + server.getAddress().getPort() + "/booklist.jsp", out.getPath());

        // The expected file name is derived from the subject and the book code, lowercased, with
        // -library.html appended.
        File page = new File(out, ("librarytest_" + book + "-library.html").toLowerCase());
        assertTrue(page.getPath(), page.exists());
        // The page must equal the server's reply exactly, which shows the writer asked for
        // subject=<subject>.
        assertEquals("books of subject=" + subject, new SbFile(page).getFileContents().toString(""));
    }
}

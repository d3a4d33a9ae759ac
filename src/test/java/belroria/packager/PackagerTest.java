/*
 * Runs Packager over a book made for the test and checks the files it writes under the test home.
 * load points BelroRiaWebBase at a per-book web folder. It adds the book, one solution, a
 * three-level BOOK_TOC and a GT_CONFIG row, and puts an image and a text file in the solution's
 * image folder. It then starts an HTTP server that answers every path with "page " followed by the
 * request URI. clean stops the server, restores the web base and removes the book.
 */
package belroria.packager;

import static belroria.SolutionTestData.code;
import static belroria.SolutionTestData.sql;
import static belroria.book.BookTestData.*;
import static org.junit.Assert.*;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.ProblemID;
import belroria.TestSettings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import sb.util.SbFile;

/**
 * Writes the static package of a generic textbook: each solution's page from the site's tutor
 * page with its images, then the book's index. The site (which Packager reads from
 * localhost:8080) is a local HTTP server answering with the URL it was asked.
 */
public class PackagerTest {

    /**
     * Book code made by code from pkt. It names the web folder, the output folder and the
     * GT_CONFIG row.
     */
    static String book = code("pkt");
    static File web;
    /**
     * Web base in force before load, put back by clean.
     */
    static String webBase;
    static HttpServer server;
    static ProblemID p1;

    @BeforeClass
    public static void load() throws Exception {
        web = new File(home(), "web-" + book);
        Properties props = BelroRiaProperties.getInstance().getPropertiesObject();
        webBase = props.getProperty("BelroRiaWebBase");
        props.setProperty("BelroRiaWebBase", web.getPath());
        addBook(book, "Package Book");
        p1 = addSolution(book, "1", "1", "A", "1", 3);
        // 800000000 plus the nanosecond clock modulo 90000000. A remainder of 1234 gives rows
        // 800001234, 800001235 and 800001236, each pointing at the one before as PARENT.
        int id = 800000000 + (int) (System.nanoTime() % 90000000);
        sql("insert into BOOK_TOC(ID,TEXTCODE,LEVEL,PARENT,TITLE_NUMBER,TITLE) values(?,?,1,0,0,'Package Book')", id, book);
        sql("insert into BOOK_TOC(ID,TEXTCODE,LEVEL,PARENT,TITLE_NUMBER,TITLE) values(?,?,2,?,1,'One')", id + 1, book, id);
        sql("insert into BOOK_TOC(ID,TEXTCODE,LEVEL,PARENT,TITLE_NUMBER,TITLE) values(?,?,3,?,1,'One One')", id + 2, book, id + 1);
        // The book's GT_CONFIG row with title Package. The index page request checked below
        // carries that title.
        sql("insert into GT_CONFIG(NAME,TEXTCODE,TITLE,TEMPLATE,IS_ACTIVE) values(?,?,'Package',NULL,1)", book, book);
        // Image folder of the solution, named by its path and GUID. The GIF is expected to be
        // copied under a lowercase name, and the text file is expected to be left out.
        File images = new File(web, "help/solutions/" + p1.getSolutionPath() + "/" + p1.getGUID());
        images.mkdirs();
        TestSettings.write(new File(images, "Fig1.GIF"), "GIF89a");
        TestSettings.write(new File(images, "notes.txt"), "not an image");
        // If the port cannot be bound, load returns with server null, and the packaging test is
        // skipped by its assumption instead of failing.
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        } catch (IOException busy) {
            return;
        }
        server.createContext("/", x -> {
            // Echoes the request URI so the test sees exactly which page Packager asked for.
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
        // server is null when binding failed in load.
        if (server != null)
            server.stop(0);
        BelroRiaProperties.getInstance().getPropertiesObject().setProperty("BelroRiaWebBase", webBase);
        removeBook(book);
    }

    @Test
    public void writesEachSolutionWithItsImagesAndTheIndex() throws Exception {
        Assume.assumeNotNull("port 8080 is free", server);
        File out = new File(home(), "package-" + book);
        new Packager(book).writePackage(out.getPath());

        File dir = new File(out, "solutionimages/" + p1.getSolutionPath() + "/" + p1.getGUID());
        // The solution page comes from the tutor page, asked with the GUID and a basedir of six
        // parent steps.
        assertEquals("page /tutor3/tutor.jsp?index=" + p1.getGUID() + "&basedir=../../../../../..",
                new SbFile(new File(dir, "index.html")).getFileContents().toString(""));
        assertTrue(new File(dir, "fig1.gif").exists());
        assertFalse(new File(dir, "notes.txt").exists());
        // The book index page comes from the generic GT template with the book code and the
        // GT_CONFIG title.
        assertEquals("page /gt/templates/generic/gt_book.jsp?book=" + book + "&title=Package",
                new SbFile(new File(out, "index/" + book + "/index.html")).getFileContents().toString(""));
    }

    @Test(expected = BelroRiaException.class)
    public void anUnknownPackageFails() throws Exception {
        // A code with no book behind it makes the constructor throw.
        new Packager(book + "x");
    }
}

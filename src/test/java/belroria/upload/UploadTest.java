/*
 * upload builds a multipart POST by hand and runs BelroRiaUploadServlet.service with proxy request
 * and response objects. It takes the upload folder from the link the servlet writes, then polls
 * that folder's log.txt until processing finishes, because the work continues after service
 * returns. load creates two books whose index types are booklist and testset. The tests cover four
 * cases: a zipped solution, an INMH assessment file, the mapping from index type to post-process,
 * and the testset post-process fetching pages from ToolTestData.Site. clean restores the web
 * folder and removes the rows and books the tests made.
 */
package belroria.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import belroria.BelroRiaProperties;
import belroria.BelroRiaUploadServlet;
import belroria.ProblemID;
import belroria.SolutionTestData;
import belroria.TestSettings;
import belroria.ToolTestData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The upload servlet saves a posted file into a new folder of the temp folder, unzips it unless it
 * is a concordance or INMH file, and has UploadThread process it by its type: solutions are loaded,
 * then post-processed by the index type of their book. Its log is linked under /temp/.
 */
public class UploadTest {
    /**
     * Each code comes from SolutionTestData.code with its own prefix, one book per index type.
     */
    static String book = SolutionTestData.code("u4z"), tests = SolutionTestData.code("u4t");

    @BeforeClass
    public static void load() throws Exception {
        ToolTestData.web();
        SolutionTestData.addBook(book, false);
        // booklist maps to the default post-process, as the factory test below checks.
        SolutionTestData.sql("update BOOKINFO set INDEX_TYPE = 'booklist' where TEXTCODE = ?", book);
        SolutionTestData.addBook(tests, false);
        SolutionTestData.sql("update BOOKINFO set INDEX_TYPE = 'testset' where TEXTCODE = ?", tests);
    }

    @AfterClass
    public static void clean() throws Exception {
        ToolTestData.restore();
        SolutionTestData.sql("delete from inmh_assessment where file like ?", book + "%");
        SolutionTestData.removeBook(book);
        SolutionTestData.removeBook(tests);
    }

    /** Posts the file to the servlet as a browser's form does; returns the upload's folder once its log says it is done. */
    static File upload(String fileName, byte[] content) throws Exception {
        // A boundary with nanoTime in it does not occur inside the small test contents.
        String boundary = "----belroria" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The filename carries a full Windows path; the upload must reduce it to the bare name,
        // since the saved file and the log line use fileName alone.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\upload\\" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        body.write(content);
        // The closing boundary ends with "--", which marks the last part of the body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        final byte[] bytes = body.toByteArray();
        final InputStream in = new ByteArrayInputStream(bytes);
        final ServletInputStream stream = new ServletInputStream() {
            public int read() throws IOException {
                return in.read();
            }
        };
        // getContentLength and the Content-Length header both report the body's size, one as an
        // int and one as a string.
        HttpServletRequest request = TestSettings.proxy(HttpServletRequest.class, (p, m, a) -> {
            switch (m.getName()) {
            case "getMethod": return "POST";
            case "getContentType": return "multipart/form-data; boundary=" + boundary;
            case "getContentLength": return bytes.length;
            case "getHeader": return "Content-Length".equalsIgnoreCase((String) a[0]) ? "" + bytes.length : null;
            case "getInputStream": return stream;
            default: return null;
            }
        });
        StringWriter text = new StringWriter();
        // Autoflush is on, so text the servlet prints reaches the StringWriter without an explicit
        // flush.
        final PrintWriter writer = new PrintWriter(text, true);
        HttpServletResponse response = TestSettings.proxy(HttpServletResponse.class,
                (p, m, a) -> m.getName().equals("getWriter") ? writer : null);

        new BelroRiaUploadServlet().service(request, response);

        // Captures the upload_<digits> folder name from the link to the log under /temp/.
        Matcher link = Pattern.compile("<a href='/temp/(upload_\\d+)'>").matcher(text.toString());
        assertTrue(text.toString(), link.find());
        File dir = new File(BelroRiaProperties.getInstance().getTempDirectory(), link.group(1));
        File log = new File(dir, "log.txt");
        // Waits up to 300 × 100 ms = 30 s and stops as soon as the log contains "completed !!!";
        // the assertion below then reports the log's text if processing never finished.
        for (int i = 0; i < 300 && !ToolTestData.read(log).contains("completed !!!"); i++)
            Thread.sleep(100);
        assertTrue(ToolTestData.read(log), ToolTestData.read(log).contains("Processing of '" + fileName + "' completed"));
        return dir;
    }

    @Test
    public void aZipOfSolutionsIsUnzippedAndLoaded() throws Exception {
        ProblemID p = new ProblemID(book, "1", "2", "5", "Ex", 30);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        // The entries sit in a p5 subfolder. The image is named ST.GIF, and it is expected to
        // appear lowercased as st.gif in the solution folder.
        out.putNextEntry(new ZipEntry("p5/HMSol.xml"));
        out.write(SolutionTestData.xml(p).getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("p5/ST.GIF"));
        // Only the GIF header bytes are written; that is enough for a file with a .gif name.
        out.write("GIF89a".getBytes("UTF-8"));
        out.close();

        File dir = upload(book + ".zip", zip.toByteArray());

        // The original zip stays in the upload folder next to the unpacked entries.
        assertTrue(new File(dir, book + ".zip").exists());
        assertTrue(new File(dir, "p5/HMSol.xml").exists());
        assertEquals("tester", SolutionTestData.value("select INPUTTER from SOLUTIONS where PROBLEMINDEX = ?", p.getGUID()));
        // Loading the solution copies its image to lowercase st.gif and generates tutor_steps.html
        // in the problem's solution folder.
        assertTrue(new File(ToolTestData.solutionDir(p), "st.gif").exists());
        assertTrue(new File(ToolTestData.solutionDir(p), "tutor_steps.html").exists());
        assertTrue(ToolTestData.read(new File(dir, "log.txt")).contains("Writing solution 1: active=1 " + book));
    }

    @Test
    public void anInmhAssessmentFileIsLoadedAsItIs() throws Exception {
        // The file is tab-separated with a header line and one data row: a file path and its
        // range.
        String text = "# file\trange\n" + book + "/slope.html\t" + book + ",1,,,5-6\n";
        File dir = upload(book + ".inmh_assessment", text.getBytes("UTF-8"));

        String[] names = dir.list();
        Arrays.sort(names);
        // Only the log and the uploaded file are in the folder, which shows this type is not
        // unzipped.
        assertEquals(Arrays.asList("log.txt", book + ".inmh_assessment"), Arrays.asList(names));
        // The range column is written in backquotes, which marks it as an identifier in MySQL
        // syntax.
        assertEquals(book + ",1,,,5-6", SolutionTestData.value("select `range` from inmh_assessment where file = ?", book + "/slope.html"));
    }

    @Test
    public void theBooksIndexTypeChoosesThePostProcess() {
        // bookindex and testset are checked with instanceof. booklist is compared by exact class,
        // because a subclass of the default would also pass instanceof.
        assertTrue(UploadPostProcessFactory.create("bookindex") instanceof UploadPostProcessImplBookIndex);
        assertTrue(UploadPostProcessFactory.create("testset") instanceof UploadPostProcessImplTestSet);
        assertEquals(UploadPostProcessImplDefault.class, UploadPostProcessFactory.create("booklist").getClass());
    }

    @Test
    public void theTestSetPostProcessSavesThePageOfEachTestOfTheTestSetBooks() throws Exception {
        // Adds a solution to the testset book so the post-process has a test page to save.
        SolutionTestData.addSolution(tests, "1");
        ToolTestData.Site site = new ToolTestData.Site();
        try {
            new UploadPostProcessImplTestSet().process(new UploadResults());
        } finally {
            // The site is stopped in finally even if the post-process throws.
            site.stop();
        }
        // The page is saved under help/practice-tests/<lowercased book code>/ex.html, named after
        // the set, Ex.
        File page = new File(ToolTestData.web(), "help/practice-tests/" + tests.toLowerCase() + "/ex.html");
        assertEquals("page http://localhost:8080/practice-tests/test_set.jsp?book=" + tests + "&set=Ex", ToolTestData.read(page));
        // No request names the booklist book, so only books of the testset type are processed.
        assertFalse(site.requests.toString(), site.requests.toString().contains("book=" + book));
    }
}

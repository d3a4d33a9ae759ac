/*
 * Drives the root package's servlets against one solution stored for a freshly named, uncontrolled
 * book. data() adds the book and a solution numbered 3, then each test runs a servlet with
 * SolutionTestData's recording request, response and config and checks the resulting Answer.
 * clean() deletes the book's rows and calls BelroRiaProperties.getNewInstance, replacing the
 * instance whose property file BelroRiaServlet's init set during these tests.
 */
package belroria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belroria.SolutionTestData.Answer;
import belroria.solution.Solution;

import java.io.File;

import javax.servlet.ServletException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sb.util.SbFile;

/** The servlets of the root package, each answering from a stored solution. */
public class SolutionServletsTest {
    static String book;
    static ProblemID pid;

    @BeforeClass
    public static void data() throws Exception {
        SolutionTestData.home();
        book = SolutionTestData.code("t3s");
        SolutionTestData.addBook(book, false);
        pid = SolutionTestData.addSolution(book, "3");
    }

    @AfterClass
    public static void clean() throws Exception {
        SolutionTestData.removeBook(book);
        BelroRiaProperties.getNewInstance();
    }

    /**
     * Params are name, value pairs; each call makes and initialises a new servlet with the web
     * application's property file before serving.
     */
    static Answer belroria(String... params) throws Exception {
        Answer answer = new Answer();
        BelroRiaServlet servlet = new BelroRiaServlet();
        servlet.init(SolutionTestData.config(answer, "PropertyFile", "src/main/webapp/WEB-INF/belroria.properties"));
        // Dispatchers from this request record nothing, so answer.forward shows only forwards made
        // through the config's servlet context.
        servlet.service(SolutionTestData.request("/belroria", params), SolutionTestData.response(answer));
        return answer;
    }

    @Test
    public void belroriaServletForwardsWithTheSolution() throws Exception {
        // page names the JSP to forward to and index names the solution by GUID.
        Answer answer = belroria("page", "tutor/page.jsp", "index", pid.getGUID());
        assertEquals("/tutor/page.jsp", answer.forward);
        Solution solution = (Solution) answer.forwardedRequest.getAttribute("solution");
        assertEquals(pid.getGUID(), solution.getGUID());
        // init read the web application's property file and kept its name
        assertEquals("src/main/webapp/WEB-INF/belroria.properties", BelroRiaProperties.getInstance().getPropertyFileName());
        assertEquals("tutor4.vm", BelroRiaProperties.getInstance().getDefaultTutorVelocityTemplate());

        // Without page the servlet forwards to the error page, with the exception stored under the
        // JSP exception attribute.
        answer = belroria("index", pid.getGUID());
        assertEquals("/hm_errorpage.jsp", answer.forward);
        assertTrue(answer.forwardedRequest.getAttribute("javax.servlet.jsp.jspException") instanceof Exception);

        // A GUID with no stored solution also ends at the error page.
        assertEquals("/hm_errorpage.jsp", belroria("page", "x.jsp", "index", book + "_9_9_9_9_9").forward);
    }

    @Test
    public void belroriaServletForwardsOnlyInsideTheWebApplication() throws Exception {
        // Refused paths reach WEB-INF or META-INF in various spellings (leading slash, lower case,
        // a leading space, a ;jsessionid parameter, a .. step), or climb above the application
        // root, including with a backslash.
        String[] refused = { "WEB-INF/web.xml", "/WEB-INF/web.xml", "a/../WEB-INF/web.xml", "./meta-inf/x", "..\\x.jsp",
                "a/../../x.jsp", " WEB-INF/x", "WEB-INF;jsessionid=1/web.xml" };
        for (String page : refused) {
            assertEquals(page, "/hm_errorpage.jsp", belroria("page", page).forward);
        }
        // Allowed paths only resemble those: WEB-INF inside a query string, WEB-INFO, or .. steps
        // that stay inside the root; each is forwarded as "/" followed by the page.
        String[] allowed = { "x.jsp", "a/../b.jsp?page=WEB-INF", "WEB-INFO/x.jsp", "a/b/../../c.jsp", "" + "." };
        for (String page : allowed) {
            assertEquals(page, "/" + page, belroria("page", page).forward);
        }
    }

    @Test
    public void systemServletSavesComments() throws Exception {
        Answer answer = new Answer();
        // request picks the action, and user and password are the login it checks.
        new BelroRiaSystemServlet().service(SolutionTestData.request("/system", "request", "saveComments", "index", pid.getGUID(),
                "comments", "Step 2 is unclear", "user", "belroria", "password", "BELRORIA_PASSWORD_PLACEHOLDER"), SolutionTestData.response(answer));
        assertTrue(answer.text.toString().contains("Comments were saved"));
        assertEquals("Step 2 is unclear", SolutionManager.getInstance().getSolutionComments(pid.getGUID()));

        // no dispatch without a request or for another one, and no saving without the login
        String index = pid.getGUID();
        // Four posts: no request, a deleteComments request, a wrong password, and no login at all;
        // each must throw ServletException.
        for (String[] params : new String[][] { { "index", index, "user", "belroria", "password", "BELRORIA_PASSWORD_PLACEHOLDER" },
                { "index", index, "request", "deleteComments", "user", "author", "password", "AUTHOR_PASSWORD_PLACEHOLDER" },
                { "index", index, "request", "saveComments", "comments", "Anyone's", "user", "belroria", "password", "wrong" },
                { "index", index, "request", "saveComments", "comments", "Anyone's" } }) {
            try {
                new BelroRiaSystemServlet().service(SolutionTestData.request("/system", params), SolutionTestData.response(new Answer()));
                fail("answered " + params.length);
            } catch (ServletException expected) {
            }
        }
        // None of the failed posts changed the saved comments.
        assertEquals("Step 2 is unclear", SolutionManager.getInstance().getSolutionComments(pid.getGUID()));
    }

    @Test
    public void tutorRedirectServletAnswersTheStaticPage() throws Exception {
        // The static page lives at the solution image dir, then the solution path, then the GUID,
        // with index.html inside.
        File dir = new File(BelroRiaProperties.getInstance().getSoulutionImageDir() + "/" + pid.getSolutionPath() + "/" + pid.getGUID());
        dir.mkdirs();
        try {
            SbFile page = new SbFile(new File(dir, "index.html"));
            page.setFileContents("<html>static " + pid.getGUID() + "</html>");
            page.writeFileOut();

            Answer answer = new Answer();
            TutorRedirectServlet servlet = new TutorRedirectServlet();
            servlet.init(SolutionTestData.config(answer));
            servlet.service(SolutionTestData.request("/tutor_redirect", "index", pid.getGUID()), SolutionTestData.response(answer));
            // The file's contents are written out as the answer and nothing is forwarded.
            assertEquals("<html>static " + pid.getGUID() + "</html>", answer.text.toString());
            assertNull(answer.forward);

            // The same answer is reused; a request without index forwards to
            // /system/hm_errorpage.jsp.
            servlet.service(SolutionTestData.request("/tutor_redirect"), SolutionTestData.response(answer));
            assertEquals("/system/hm_errorpage.jsp", answer.forward);
        } finally {
            File solutions = new File(BelroRiaProperties.getInstance().getSoulutionImageDir());
            SbFile.deleteChildren(new File(solutions, book));
            // the folders made for the test, where they are empty
            for (File f = new File(solutions, book); !f.getName().equals("webapp") && f.delete(); f = f.getParentFile())
                ;
        }
    }

    @Test
    public void imageServerAnswersTheStoredImage() throws Exception {
        // Nine bytes: the six-letter GIF89a header followed by three more.
        byte[] gif = { 'G', 'I', 'F', '8', '9', 'a', 1, 2, 3 };
        String name = book + "_fig.gif";
        SolutionTestData.sql("insert into SOLUTIONIMAGES(PROBLEMINDEX, IMAGENAME, IMAGE) values(?,?,?)", pid.getGUID(), name, gif);
        Answer answer = new Answer();
        new BelroRiaImageServer().service(SolutionTestData.request("/imageserver", "imagename", name), SolutionTestData.response(answer));
        assertEquals("image/gif", answer.contentType);
        assertArrayEquals(gif, answer.bytes.toByteArray());

        // the test image is stored once, at init, and not again on each request
        File test = new File("C:/temp/test.gif");
        test.getParentFile().mkdirs();
        TestSettings.write(test, "GIF89a");
        String before = SolutionTestData.value("select count(*) from SOLUTIONIMAGES where IMAGENAME = 'TEST'");
        try {
            BelroRiaImageServer server = new BelroRiaImageServer();
            server.init();
            for (int i = 0; i < 2; i++)
                server.service(SolutionTestData.request("/imageserver", "imagename", "TEST"), SolutionTestData.response(new Answer()));
            // After init and two requests there is exactly one more TEST row than before.
            assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(SolutionTestData.value("select count(*) from SOLUTIONIMAGES where IMAGENAME = 'TEST'")));
        } finally {
            // Removes the TEST rows, the file and its two parent folders; each folder delete fails
            // quietly if the folder is not empty.
            SolutionTestData.sql("delete from SOLUTIONIMAGES where IMAGENAME = 'TEST'");
            test.delete();
            test.getParentFile().delete();
            test.getParentFile().getParentFile().delete();
        }
    }
}

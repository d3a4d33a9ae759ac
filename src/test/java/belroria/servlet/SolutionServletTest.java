/*
 * Runs SolutionServlet.service against a request and response from SolutionTestData, with one
 * stored solution in a book made for the class. Answer collects the content type, written text and
 * redirect. The tests check the full tutor4 page and the bare fragment, and the r parameter that
 * turns the answer into a redirect to the tutor page.
 */
package belroria.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import belroria.ProblemID;
import belroria.SolutionManager;
import belroria.SolutionTestData;
import belroria.SolutionTestData.Answer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SolutionServletTest {
    static String book;
    /**
     * Made once in data and removed with the book in clean; both tests use this solution.
     */
    static ProblemID pid;

    @BeforeClass
    public static void data() throws Exception {
        SolutionTestData.home();
        book = SolutionTestData.code("t3v");
        SolutionTestData.addBook(book, false);
        pid = SolutionTestData.addSolution(book, "4");
    }

    @AfterClass
    public static void clean() throws Exception {
        SolutionTestData.removeBook(book);
    }

    /**
     * Parameters are name/value pairs for a request on "/tutor".
     */
    static Answer get(String... params) throws Exception {
        Answer answer = new Answer();
        new SolutionServlet().service(SolutionTestData.request("/tutor", params), SolutionTestData.response(answer));
        return answer;
    }

    @Test
    public void answersTheRenderedSolution() throws Exception {
        // The template_tutor4 folder with tutor4.vm gives a full HTML page whose figure paths are
        // absolute.
        Answer answer = get("pid", pid.getGUID(), "tutor", "tutor4.vm", "template", "template_tutor4");
        String html = answer.text.toString();
        assertEquals("text/html", answer.contentType);
        assertTrue(html, html.startsWith("<!DOCTYPE html>"));
        assertTrue(html, html.contains("Which radius?"));
        // the http base makes the figures absolute
        assertTrue(html, html.contains("src=\"http://localhost:8080/"));

        // The fragment tutor yields a div only. With flush=1 the test expects no solution left
        // loaded in SolutionManager afterwards.
        html = get("pid", pid.getGUID(), "tutor", "/web/tutor/solution_fragment.html", "flush", "1").text.toString();
        assertTrue(html, html.startsWith("<div class=\"hm_tutor\" id=\"hm_tutor_" + pid.getGUID() + "\">"));
        assertEquals(0, SolutionManager.getInstance().getLoadedSolutionCount());
    }

    @Test
    public void redirectsToTheTutorPage() throws Exception {
        // With r=true the answer is only a redirect with an empty body; r=false renders normally.
        Answer answer = get("pid", pid.getGUID(), "r", "true");
        assertEquals("/tutor/?pid=" + pid.getGUID(), answer.redirect);
        assertEquals("", answer.text.toString());
        assertNull(get("pid", pid.getGUID(), "r", "false", "tutor", "tutor4.vm").redirect);
    }
}

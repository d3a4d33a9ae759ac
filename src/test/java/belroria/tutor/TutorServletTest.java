/*
 * Wraps the request for /tutor/alg1_1_1_A_1_1 so that getRequestDispatcher returns a dispatcher
 * recording the forward in answer, while every other call goes to the plain request. It checks the
 * forward path and that the page exists under src/main/webapp.
 */
package belroria.tutor;

import static org.junit.Assert.assertEquals;

import belroria.SolutionTestData;
import belroria.SolutionTestData.Answer;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

public class TutorServletTest {

    @BeforeClass
    public static void settings() throws Exception {
        SolutionTestData.home();
    }

    @Test
    public void forwardsToTheTutorPage() throws Exception {
        final Answer answer = new Answer();
        final HttpServletRequest plain = SolutionTestData.request("/tutor/alg1_1_1_A_1_1");
        // Only getRequestDispatcher is intercepted; every other method is invoked on the plain
        // request with the same arguments.
        HttpServletRequest req = belroria.TestSettings.proxy(HttpServletRequest.class, (p, m, a) -> m.getName().equals("getRequestDispatcher")
                ? SolutionTestData.dispatcher((String) a[0], answer) : m.invoke(plain, a));
        new TutorServlet().service(req, SolutionTestData.response(answer));
        assertEquals("/tutor_templates/tutor_ajax/index.html", answer.forward);
        // The path is relative to the working directory, so the test expects to run from the
        // project root.
        assertEquals(true, new java.io.File("src/main/webapp" + answer.forward).isFile());
    }
}

/*
 * Runs TestServlet.doGet on a request built from dynamic proxies and checks the grade it stores
 * and the page it forwards to. grade puts the answers in test_question_1, test_question_2 and so
 * on, and records every request attribute in a map. It also notes the dispatcher path and the
 * dispatcher method called; the response passed in is null.
 */
package belroria.kaplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belroria.TestSettings;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** The sample SAT test: graded, then forwarded to its results page. */
public class TestServletTest {

	static Map<String, Object> grade(String... answers) throws Exception {
		final Map<String, String[]> params = new HashMap<String, String[]>();
		for (int i = 0; i < answers.length; i++)
			params.put("test_question_" + (i + 1), new String[] { answers[i] });
		final Map<String, Object> attributes = new HashMap<String, Object>();
		// Any call on the dispatcher records its method name, so the test can tell forward from
		// include.
		final RequestDispatcher results = TestSettings.proxy(RequestDispatcher.class, (p, m, a) -> {
			attributes.put("forwarded", m.getName());
			return null;
		});
		// Only the parameter map, setAttribute and getRequestDispatcher are answered; every other
		// request method returns null.
		HttpServletRequest request = TestSettings.proxy(HttpServletRequest.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getParameterMap":
				return params;
			case "setAttribute":
				return attributes.put((String) a[0], a[1]);
			case "getRequestDispatcher":
				attributes.put("page", a[0]);
				return results;
			default:
				return null;
			}
		});
		new TestServlet().doGet(request, null);
		return attributes;
	}

	@Test
	public void answersAreGradedAndShownOnTheResultsPage() throws Exception {
		// Seven answers go in and five are graded correct. The count is stored as the string "5",
		// and each TestAnswers entry carries its label and answer text.
		Map<String, Object> result = grade("3487", "3488", "3494", "3500", "3503", "3510", "3524");
		assertEquals("test_sample_sat_results.jsp", result.get("page"));
		assertEquals("forward", result.get("forwarded"));
		assertEquals("5", result.get("answers_correct"));
		TestServlet.TestAnswers[] answers = (TestServlet.TestAnswers[]) result.get("answers");
		assertEquals(7, answers.length);
		assertTrue(answers[0].correct);
		assertEquals("e)", answers[0].answer_label);
		assertEquals("3", answers[0].answer_string);
		assertEquals(false, answers[1].correct);
		assertEquals("90", answers[1].answer_string);
	}

	@Test
	public void aMissingQuestionOrUnknownAnswerIsRefused() throws Exception {
		try {
			// With only two answers, grading stops at question 3 and names its radio label. An
			// answer id the servlet does not know fails with that id in the message.
			grade("3487", "3489");
			fail("questions 3 to 7 missing");
		} catch (ServletException e) {
			assertEquals("radio label 'test_question_3' not found", e.getMessage());
		}
		try {
			grade("3487", "3489", "3494", "3500", "3503", "3510", "9999");
			fail("no such answer");
		} catch (ServletException e) {
			assertEquals("Answer '9999' not found", e.getMessage());
		}
	}
}

/*
 * Exercises the survey servlet's POST by calling doPost with proxy request and response objects,
 * then reading the user_survey table directly. answer builds a request whose only cookie holds the
 * start page and whose parameters come from a map, plus a response whose writer output is captured
 * and whose added cookies go into the caller's list. The test notes the highest survey_key before
 * posting and, in a finally block, deletes every row above it, so its rows go even when an
 * assertion fails.
 */
package belroria;

import static belroria.util.UtilTestData.key;
import static belroria.util.UtilTestData.sql;
import static belroria.util.UtilTestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** The user survey: one row stored, then back to the start page. */
public class BelroRiaSurveyServletTest {

	@BeforeClass
	public static void settings() throws Exception {
		TestSettings.home();
	}

	static String answer(String startPage, Map<String, String> params, List<Cookie> cookies) throws Exception {
		// When startPage is null, getCookies answers null, as for a request with no cookies;
		// otherwise the one cookie is named belroria_startpage.
		final Cookie[] sent = startPage == null ? null : new Cookie[] { new Cookie("belroria_startpage", startPage) };
		// Every request method other than these three answers null, so the servlet sees no
		// headers, attributes or session.
		HttpServletRequest request = TestSettings.proxy(HttpServletRequest.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getCookies":
				return sent;
			case "getParameterNames":
				// Names are enumerated in the map's own order, which is insertion order for the
				// LinkedHashMap the test passes.
				return Collections.enumeration(params.keySet());
			case "getParameter":
				return params.get(a[0]);
			default:
				return null;
			}
		});
		StringWriter out = new StringWriter();
		final PrintWriter writer = new PrintWriter(out);
		HttpServletResponse response = TestSettings.proxy(HttpServletResponse.class, (p, m, a) -> {
			if (m.getName().equals("getWriter"))
				return writer;
			// Cookies are appended, so a list reused across calls (as in the second call below)
			// collects them in order.
			if (m.getName().equals("addCookie"))
				cookies.add((Cookie) a[0]);
			return null;
		});
		// doPost is called directly rather than through service, so the request needs no HTTP
		// method name.
		new BelroRiaSurveyServlet().doPost(request, response);
		return out.toString();
	}

	@Test
	public void oneRowIsStoredAndTheBrowserSentBackToItsStartPage() throws Exception {
		// key("survey") makes the start page unique to this run, so each where startpage = ? query
		// sees only this test's row.
		String start = "http://localhost/home/" + key("survey") + ".jsp";
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("user_type", "student");
		// The placeholder choices for grade and rating are expected to be stored as null, and the
		// unknown question must not make the post fail.
		params.put("grade", "---select---");
		params.put("rating", "Please Rate");
		params.put("no_such_question", "x");
		params.put("comments", "Great help");
		List<Cookie> cookies = new ArrayList<Cookie>();
		// coalesce turns an empty table's null maximum into 0, so the cleanup then deletes with
		// survey_key > 0.
		String last = value("select coalesce(max(survey_key), 0) from user_survey");
		try {
			String page = answer(start, params, cookies);
			// The reply sends the browser on by assigning document.location.href in script.
			assertTrue(page, page.contains("document.location.href = '" + start + "'"));
			assertEquals("1", value("select count(*) from user_survey where startpage = ?", start));
			assertEquals("student", value("select user_type from user_survey where startpage = ?", start));
			assertEquals("Great help", value("select comments from user_survey where startpage = ?", start));
			assertNull(value("select grade from user_survey where startpage = ?", start));
			assertNull(value("select rating from user_survey where startpage = ?", start));
			assertEquals("belroria_user_survey", cookies.get(0).getName());
			assertEquals("complete", cookies.get(0).getValue());
			// 60 * 60 * 24 * 28 = 2,419,200 seconds, a 28-day lifetime.
			assertEquals(60 * 60 * 24 * 28, cookies.get(0).getMaxAge());

			// a start page that is no web address is not followed
			String other = answer("javascript:alert(1)", new LinkedHashMap<String, String>(), cookies);
			// With no parameters at all, the reply must still point at the servlet's fixed default
			// page rather than at the given start page.
			assertTrue(other, other.contains("document.location.href = 'http:/staging/home/probind2.jsp?booktitle=stewart99&beta=true'"));
		} finally {
			// Inside finally, so rows from a failed assertion are removed too.
			sql("delete from user_survey where survey_key > ?", last);
		}
	}
}

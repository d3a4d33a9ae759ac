/*
 * Drives CollabChatServlet.doGet with proxied requests and responses from CollabTestSupport and
 * checks where each /chat/ path sends the browser. The get helper records the redirect and the
 * cookies of one call in a map. The cookie helper turns the URL-encoded hm_chat_load cookie from
 * that map into JSON. A key or sid path redirects to the session's problem page and stores the
 * user and key in the cookie, the demo path fills a new session with the messages of session 1,
 * and an unknown key forwards to a not-found page.
 */
package belroria.collab;

import static belroria.collab.CollabTestSupport.newClientId;
import static belroria.collab.CollabTestSupport.newSession;
import static belroria.collab.CollabTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import belroria.TestSettings;

import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The chat links /chat/&lt;key&gt;, /chat/&lt;sid&gt; and /chat/demo.
 */
public class CollabChatServletTest {

	/**
	 * The collab code reads its template and word files from the test home, so the home is
	 * prepared before any request.
	 */
	@BeforeClass
	public static void settings() throws Exception {
		CollabTestSupport.home();
	}

	/**
	 * Deletes the sessions remembered by newSession and by the demo test, and gives their keys
	 * back to the pool.
	 */
	@AfterClass
	public static void cleanUp() throws Exception {
		CollabTestSupport.cleanUp();
	}

	/**
	 * The client id is null, so the request carries no cookies; params alternate name and value,
	 * so "user", "Ann" becomes user=Ann.
	 */
	private static Map<String, Object> get(String uri, String... params) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		new CollabChatServlet().doGet(CollabTestSupport.request(null, uri, params),
				CollabTestSupport.response(new StringWriter(), record));
		return record;
	}

	/**
	 * The map holds the raw cookie value passed to addCookie; decoding it as UTF-8 and parsing it
	 * gives the session data the chat page loads.
	 */
	private static JSONObject cookie(Map<String, Object> record) throws Exception {
		return new JSONObject(URLDecoder.decode((String) record.get("cookie:hm_chat_load"), "UTF-8"));
	}

	@Test
	public void aSessionKeyRedirectsToTheBookPageOfTheSession() throws Exception {
		// s is {"OK", cid, sid, key}, so s[3] is the human key and s[2] the numeric session id.
		String[] s = newSession(newClientId());
		Map<String, Object> record = get("/chat/" + s[3], "user", "Ann", "admin", "1", "name", "x");
		// admin and name reach the redirect's query string while user does not, and the fragment
		// names the guid the session was created with.
		assertEquals("/help/bookindexes/sample/?admin=1&name=x#pid=sample_1_1_Exercises_1_10", record.get("redirect"));
		JSONObject data = cookie(record);
		assertEquals("Ann", data.getString("user"));
		assertEquals(s[3], data.getJSONObject("sessionKey").getString("humanKey"));
		// The numeric sid works as a path as well, and with no parameters the redirect has no
		// query string.
		assertEquals("/help/bookindexes/sample/#pid=sample_1_1_Exercises_1_10", get("/chat/" + s[2]).get("redirect"));
	}

	@Test
	public void demoCopiesTheDemoMessagesIntoANewSession() throws Exception {
		// The demo session's key is only known from the cookie, so it is remembered by hand for
		// cleanUp.
		Map<String, Object> record = get("/chat/demo", "user", "Guest");
		JSONObject key = cookie(record).getJSONObject("sessionKey");
		int sid = key.getInt("sid");
		CollabTestSupport.remember(sid, key.getString("humanKey"));
		// The demo must copy into a fresh session, not answer with session 1 itself.
		assertNotEquals(1, sid);
		// Counts the copy's messages other than those with cid '1' against all messages of session
		// 1, so both counts must match.
		assertEquals(value("select count(*) from RT_SESSION_MESSAGES where sid = 1"),
				value("select count(*) from RT_SESSION_MESSAGES where sid = ? and cid <> '1'", sid));
		assertEquals("/help/bookindexes/sample/#pid=sample_1_1_Exercises_1_10", record.get("redirect"));
	}

	@Test
	public void anUnknownKeyShowsSessionNotFound() throws Exception {
		final Map<String, Object> record = new HashMap<String, Object>();
		// A hand-built proxy is used because it must answer getRequestDispatcher; every other
		// method, getParameter and getCookies included, returns null.
		HttpServletRequest request = TestSettings.proxy(HttpServletRequest.class, (p, m, a) -> {
			if (m.getName().equals("getRequestURI"))
				return "/chat/no_such_key";
			if (m.getName().equals("getRequestDispatcher"))
				return TestSettings.proxy(RequestDispatcher.class, (p2, m2, a2) -> record.put("forward", a[0]));
			return null;
		});
		new CollabChatServlet().doGet(request, CollabTestSupport.response(new StringWriter(), record));
		assertEquals("/collab/session_not_found.html", record.get("forward"));
	}
}

/*
 * Posts each /rt_data action to CollabTutorServlet through CollabTestSupport.call and json, and
 * checks the answer. It also checks the rows left in RT_SESSION, RT_SESSION_MESSAGES,
 * RT_SESSION_KEYS, RT_TUTOR_REQUEST and RT_SESSION_RESOURCE. Each test makes its own client ids
 * with newClientId and its own sessions with newSession. cleanUp deletes those sessions and the
 * tutor requests of test clients afterwards. Tests that change the shared BelroRiaWebBase property
 * or the address deny list restore them in finally blocks.
 */
package belroria.collab;

import static belroria.collab.CollabTestSupport.call;
import static belroria.collab.CollabTestSupport.json;
import static belroria.collab.CollabTestSupport.newClientId;
import static belroria.collab.CollabTestSupport.newSession;
import static belroria.collab.CollabTestSupport.update;
import static belroria.collab.CollabTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import belroria.BelroRiaProperties;
import belroria.flusher.BelroriaFlusher;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each action of the collaboration servlet (/rt_data), the way the browser sends it, on real
 * sessions.
 */
public class CollabTutorServletTest {

	/**
	 * home copies the files the servlet reads, such as curse_words.txt for profanity_check and the
	 * mail and equation templates.
	 */
	@BeforeClass
	public static void settings() throws Exception {
		CollabTestSupport.home();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		CollabTestSupport.cleanUp();
	}

	/**
	 * Joins the "message" field of each entry in order, each followed by '|', so messages "a" and
	 * "b" give "a|b|" and an empty list gives "".
	 */
	private static String messages(JSONObject answer) throws Exception {
		StringBuilder sb = new StringBuilder();
		JSONArray messages = answer.getJSONArray("messages");
		for (int i = 0; i < messages.length(); i++) {
			sb.append(messages.getJSONObject(i).getString("message")).append('|');
		}
		return sb.toString();
	}

	@Test
	public void askCreatesASessionOrJoinsTheSessionOfItsKey() throws Exception {
		String cid = newClientId();
		String[] s = newSession(cid);
		assertEquals("OK", s[0]);
		assertEquals(cid, s[1]);
		assertEquals(Integer.parseInt(s[2]), CollabSessionKey.lookupSessionId(s[3]));
		// subscriber_id comes from the belroria_registration cookie that CollabTestSupport.request
		// adds to every request with a client id.
		assertEquals("sub_test", value("select subscriber_id from RT_SESSION where sid = ?", s[2]));
		assertEquals("sample_1_1_Exercises_1_10", value("select problemindex from RT_SESSION where sid = ?", s[2]));
		assertEquals("Ann", value("select user_name from RT_SESSION where sid = ?", s[2]));

		String other = newClientId();
		// With sid_key, ask joins the existing session: the answer has the new client's id but the
		// first session's sid and key, and guid "x" creates nothing.
		assertEquals("OK:" + other + ":" + s[2] + ":" + s[3], call(other, "action", "ask", "guid", "x", "sid_key", s[3]));
	}

	@Test
	public void connectAnswersTheStoredMessagesAndRegistersTheClient() throws Exception {
		String cid = newClientId();
		String sid = newSession(cid)[2];
		// connect answers the stored messages (the creation message, the connect notice and a sync
		// marker) and registers the client with CollabSessionManager.
		JSONObject answer = json(cid, "action", "connect", "sid", sid, "user", "Ann");
		assertEquals("OK", answer.getString("status"));
		assertEquals(cid, answer.getString("clientId"));
		assertEquals("New session created|$SYS$Has just connected!|-- Sync Message -- |", messages(answer));
		assertEquals(cid, CollabSessionManager.getInstance().getClient(cid).getId());
	}

	@Test
	public void connectedUsersListsTheClientsOfTheSession() throws Exception {
		String ann = newClientId(), bob = newClientId();
		String sid = newSession(ann)[2];
		json(ann, "action", "connect", "sid", sid, "user", "Ann");
		// Bob never connects; his poll alone makes him a connected client, giving a count of two.
		json(bob, "action", "poll", "sid", sid, "user", "Bob");
		JSONObject answer = json(ann, "action", "get_connected_users", "sid", sid);
		assertEquals(2, answer.getInt("numConnectedClients"));
		String users = answer.getString("message");
		// The user list is JSON text with clientId and name for each client, so the exact fragment
		// pins Bob's entry.
		assertTrue(users, users.contains("{\"clientId\":\"" + bob + "\",\"name\":\"Bob\"}"));
		assertTrue(users, users.contains(ann));
	}

	@Test
	public void aSavedMessageReachesTheOtherClientsNextPollOnce() throws Exception {
		String ann = newClientId(), bob = newClientId();
		String sid = newSession(ann)[2];
		json(ann, "action", "connect", "sid", sid, "user", "Ann");
		json(bob, "action", "connect", "sid", sid, "user", "Bob");

		// pointer is sent as JSON text and comes back as the message's collabPointer object.
		JSONObject saved = json(bob, "action", "save", "sid", sid, "user", "Bob", "msg", "Hello Ann", "pointer", "{\"x\":3,\"y\":4}");
		assertEquals("OK", saved.getString("status"));
		// System messages start with $SYS$, so this filter leaves only Bob's chat text.
		assertEquals("Hello Ann", value("select message from RT_SESSION_MESSAGES where sid = ? and cid = ? and message not like '$SYS$%'", sid, bob));

		JSONObject poll = json(ann, "action", "poll", "sid", sid, "user", "Ann");
		assertEquals("Hello Ann|", messages(poll));
		JSONObject message = poll.getJSONArray("messages").getJSONObject(0);
		assertEquals("Bob", message.getString("messageFrom"));
		assertEquals(3, message.getJSONObject("collabPointer").getInt("x"));
		// A second poll by Ann returns nothing, because each message reaches a client once, and
		// the sender's own poll does not contain it.
		assertEquals("", messages(json(ann, "action", "poll", "sid", sid, "user", "Ann")));
		assertFalse(messages(json(bob, "action", "poll", "sid", sid, "user", "Bob")).contains("Hello Ann"));
	}

	@Test
	public void profanityCheckRefusesAListedWord() throws Exception {
		String cid = newClientId();
		// Clean text gets status OK, while a refused text gets a status naming the reason,
		// "error-Profanity".
		assertEquals("OK", json(cid, "action", "profanity_check", "text", "what is x?").getString("status"));
		assertEquals("error-Profanity", json(cid, "action", "profanity_check", "text", "Oh DAMN!").getString("status"));
	}

	@Test
	public void previewEquationRendersThePng() throws Exception {
		// The PNG is written below BelroRiaWebBase, so the property is pointed at a fresh
		// temporary directory and restored in finally; the properties object is shared by every
		// test in the JVM.
		Properties props = BelroRiaProperties.getInstance().getPropertiesObject();
		String webBase = props.getProperty("BelroRiaWebBase");
		File web = Files.createTempDirectory("collab-web").toFile();
		props.setProperty("BelroRiaWebBase", web.getPath());
		try {
			JSONObject answer = json(newClientId(), "action", "previewEquation", "mathml",
					"<mi>x</mi><mo>=</mo><mfrac><mn>1</mn><mn>2</mn></mfrac>");
			assertEquals("OK", answer.getString("status"));
			String path = answer.getString("message");
			// message is a web path such as /help/collab/resource/eq_123.png, read back relative
			// to the temporary web base.
			assertTrue(path, path.matches("/help/collab/resource/eq_\\d+\\.png"));
			byte[] png = Files.readAllBytes(new File(web, path).toPath());
			// Bytes 1 to 3 of any PNG file spell "PNG", which shows a real image was written.
			assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));

			// MathML with an unclosed tag answers plain "error".
			assertEquals("error", json(newClientId(), "action", "previewEquation", "mathml", "<mi>x").getString("status"));
		} finally {
			props.setProperty("BelroRiaWebBase", webBase);
		}
	}

	@Test
	public void savingAnEquationStoresItAsASessionResource() throws Exception {
		Properties props = BelroRiaProperties.getInstance().getPropertiesObject();
		String webBase = props.getProperty("BelroRiaWebBase");
		props.setProperty("BelroRiaWebBase", Files.createTempDirectory("collab-web").toString());
		try {
			String cid = newClientId();
			String sid = newSession(cid)[2];
			// A message holding $$EQUATION...$$ is rendered to a PNG and stored as a session
			// resource, and the resource id is answered in message.
			JSONObject answer = json(cid, "action", "save", "sid", sid, "user", "Ann", "msg", "see $$EQUATION<mi>y</mi>$$");
			int resourceId = Integer.parseInt(answer.getString("message"));
			assertTrue(resourceId > 0);
			String html = value("select resource_html from RT_SESSION_RESOURCE where resource_id = ?", resourceId);
			// The stored resource_html is an img tag whose src is the eq_ PNG.
			assertTrue(html, html.matches("<img .*src=\"/help/collab/resource/eq_\\d+\\.png\".*"));
			update("delete from RT_SESSION_RESOURCE where resource_id = ?", resourceId);
			// A message without an equation stores no resource and answers "-1".
			assertEquals("-1", json(cid, "action", "save", "sid", sid, "user", "Ann", "msg", "plain").getString("message"));
		} finally {
			props.setProperty("BelroRiaWebBase", webBase);
		}
	}

	@Test
	public void aTutorRequestIsStoredAndCanceled() throws Exception {
		String cid = newClientId();
		// message has the form "id:n", where n may be negative; only the id before the colon is
		// used below.
		JSONObject answer = json(cid, "action", "request_rtt", "user", "Ann", "category", "Algebra", "book_title", "sample:Sample Algebra");
		assertTrue(answer.getString("message"), answer.getString("message").matches("\\d+:-?\\d+"));
		String id = answer.getString("message").split(":")[0];
		// concat_ws joins five columns with '|' so one assertion checks them all; active 1 means
		// the request is open.
		assertEquals("sub_test|" + cid + "|Ann|sample:Sample Algebra|1", value("select concat_ws('|', subscriber_id, client_id, user_name, book_title, active) "
				+ "from RT_TUTOR_REQUEST where request_id = ?", id));

		assertEquals("OK", json(cid, "action", "request_rtt_cancel", "rtt_request", id).getString("status"));
		assertEquals("0", value("select active from RT_TUTOR_REQUEST where request_id = ?", id));
		// Cancelling a request id that does not exist answers plain "error".
		assertEquals("error", json(cid, "action", "request_rtt_cancel", "rtt_request", "999999999").getString("status"));
	}

	@Test
	public void rttAskPutsTheRequestInASessionOfTheSolution() throws Exception {
		String cid = newClientId();
		String id = json(cid, "action", "request_rtt", "user", "Ann").getString("message").split(":")[0];
		// rtt_ask answers like ask, "OK:cid:sid:key", and writes the new session's key into the
		// request row.
		String[] s = call(cid, "action", "rtt_ask", "user", "Ann", "rtt_request", id, "guid", "sample_1_1_Exercises_1_10", "step", "2").split(":");
		assertEquals("OK", s[0]);
		assertEquals(s[3], value("select sid_key from RT_TUTOR_REQUEST where request_id = ?", id));
		assertEquals("sample_1_1_Exercises_1_10", value("select problemindex from RT_SESSION where sid = ?", s[2]));
	}

	@Test
	public void rttAskBackgroundOpensASessionWithTheLiveHelpMessage() throws Exception {
		String cid = newClientId();
		String id = json(cid, "action", "request_rtt", "user", "Ann").getString("message").split(":")[0];
		// Without a guid, rtt_ask_background opens a session and posts a $SYS$ message from the
		// user "Live Help".
		String[] s = call(cid, "action", "rtt_ask_background", "user", "Ann", "rtt_request", id, "curr_sid", "0").split(":");
		assertEquals("OK", s[0]);
		assertEquals(s[3], value("select sid_key from RT_TUTOR_REQUEST where request_id = ?", id));
		assertTrue(value("select message from RT_SESSION_MESSAGES where sid = ? and user_name = 'Live Help'", s[2])
				.startsWith("$SYS$Your Live Help request is active."));
	}

	@Test
	public void messageCheckListsTheClientsOtherSessionsWithNewMessages() throws Exception {
		String cid = newClientId();
		// last_update lies two seconds before both sessions exist, so both count as changed;
		// message_check lists only sid2, leaving out the sid it was given.
		long before = System.currentTimeMillis() - 2000;
		String sid1 = newSession(cid)[2];
		String sid2 = newSession(cid)[2];
		JSONObject answer = json(cid, "action", "message_check", "sid", sid1, "last_update", "" + before);
		JSONArray messages = answer.getJSONArray("messages");
		assertEquals(1, messages.length());
		assertEquals(Integer.parseInt(sid2), messages.getJSONObject(0).getInt("sid"));
	}

	@Test
	public void inviteMailsTheChatLink() throws Exception {
		// mail() returns the local SMTP server emptied, so the single received message is this
		// invite.
		GreenMail mail = CollabTestSupport.mail();
		String cid = newClientId();
		String[] s = newSession(cid);
		JSONObject answer = json(cid, "action", "invite", "sid", s[2], "email", "friend@example.com", "msg", "<b>Join</b>");
		assertEquals("Email Sent", answer.getString("message"));
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("friend@example.com", received[0].getAllRecipients()[0].toString());
		assertTrue(received[0].isMimeType("text/html"));
		String body = GreenMailUtil.getBody(received[0]);
		// The body holds the chat link with the session key, and the user's HTML message appears
		// escaped as text.
		assertTrue(body, body.contains("belroria.com/chat/" + s[3]));
		assertTrue(body, body.contains("&lt;b&gt;Join&lt;/b&gt;"));
	}

	@Test
	public void loadAnswersTheStoredMessagesWithoutConnecting() throws Exception {
		String cid = newClientId();
		String sid = newSession(cid)[2];
		JSONObject answer = json(cid, "action", "load", "sid", sid);
		// load returns the stored messages without the connect notice and leaves
		// numConnectedClients at 0.
		assertEquals("New session created|-- Sync Message -- |", messages(answer));
		assertEquals(0, answer.getInt("numConnectedClients"));
	}

	@Test
	public void removeDeletesTheSessionAndItsMessages() throws Exception {
		String cid = newClientId();
		String sid = newSession(cid)[2];
		// remove deletes the session's messages, and a later load on the sid answers
		// error-NoSuchSession.
		assertEquals("OK", json(cid, "action", "remove", "sid", sid).getString("status"));
		assertEquals("0", value("select count(*) from RT_SESSION_MESSAGES where sid = ?", sid));
		assertEquals("error-NoSuchSession", json(cid, "action", "load", "sid", sid).getString("status"));
	}

	@Test
	public void deleteCollabSessionInvalidatesTheSession() throws Exception {
		String cid = newClientId();
		String[] s = newSession(cid);
		// delete_collab_session keeps the RT_SESSION row with is_active 0 and sets the key row's
		// sid to -1, so later actions on the sid answer error-NoSuchSession.
		assertEquals("OK", json(cid, "action", "delete_collab_session", "sid", s[2]).getString("status"));
		assertEquals("0", value("select is_active from RT_SESSION where sid = ?", s[2]));
		assertEquals("-1", value("select sid from RT_SESSION_KEYS where sid_key = ?", s[3]));
		assertEquals("error-NoSuchSession", json(cid, "action", "poll", "sid", s[2]).getString("status"));
	}

	@Test
	public void deleteAllMessagesEmptiesTheSession() throws Exception {
		String cid = newClientId();
		String sid = newSession(cid)[2];
		json(cid, "action", "save", "sid", sid, "user", "Ann", "msg", "one");
		assertEquals("OK", json(cid, "action", "delete_all_messages", "sid", sid).getString("status"));
		assertEquals("0", value("select count(*) from RT_SESSION_MESSAGES where sid = ?", sid));
	}

	@Test
	public void disconnectRemovesTheClientFromTheSession() throws Exception {
		String cid = newClientId();
		String sid = newSession(cid)[2];
		json(cid, "action", "connect", "sid", sid, "user", "Ann");
		assertEquals("OK", json(cid, "action", "disconnect", "sid", sid, "user", "Ann").getString("status"));
		assertEquals(0, json(cid, "action", "get_connected_users", "sid", sid).getInt("numConnectedClients"));
		// disconnect stores a $SYS$ notice as the session's newest message, the one with the
		// highest mid.
		assertEquals("$SYS$Has disconnected", value("select message from RT_SESSION_MESSAGES where sid = ? order by mid desc limit 1", sid));
	}

	@Test
	public void errorsAnswerTheirStatus() throws Exception {
		String cid = newClientId();
		// An unknown action names itself in message, and a request without any action answers
		// status "error".
		assertEquals("Action not found: fly", json(cid, "action", "fly").getString("message"));
		assertEquals("error", json(cid).getString("status"));
		assertEquals("error-NoSuchSession", json(cid, "action", "poll", "sid", "999999999").getString("status"));
		assertEquals("error-NoSuchSession", json(cid, "action", "ask", "guid", "x", "sid_key", "no_such_key").getString("status"));
	}

	@Test
	public void aRestrictedAddressGetsErrorSecurity() throws Exception {
		update("insert ignore into RT_SECURITY_RESTRICTION(address_deny) values('192.0.2.10')");
		try {
			BelroriaFlusher.getInstance().flushAll();
			assertEquals("error-Security", json(newClientId(), "action", "load", "sid", "1").getString("status"));
		} finally {
			update("delete from RT_SECURITY_RESTRICTION where address_deny = '192.0.2.10'");
			BelroriaFlusher.getInstance().flushAll();
		}
	}

	@Test
	public void startingTheServletCancelsOrphanedTutorRequests() throws Exception {
		String cid = newClientId();
		// An active request, three hours old, with no session attached.
		update("insert into RT_TUTOR_REQUEST(client_id, active, request_time) values(?, 1, now() - interval 3 hour)", cid);
		BelroriaFlusher.getInstance().flushAll();
		// The loop waits up to 50 × 100 ms = 5 s for active to become 0, so the cancel may finish
		// after init returns.
		new CollabTutorServlet().init();
		for (int i = 0; i < 50 && !"0".equals(value("select active from RT_TUTOR_REQUEST where client_id = ?", cid)); i++) {
			Thread.sleep(100);
		}
		assertEquals("0", value("select active from RT_TUTOR_REQUEST where client_id = ?", cid));
	}
}

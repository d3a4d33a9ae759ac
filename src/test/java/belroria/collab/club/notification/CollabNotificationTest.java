/*
 * Checks the notification flow of a chat session. Two clients connect to one session and the
 * second saves a message; the singleton notification manager is then polled for each client. A
 * poll hands each pending notification out once. A poll made with the changed session's own id
 * leaves the notification waiting. The second test sends a help request through the GreenMail
 * server from the test support and reads the session link back from the mail body.
 */
package belroria.collab.club.notification;

import static belroria.collab.CollabTestSupport.json;
import static belroria.collab.CollabTestSupport.newClientId;
import static belroria.collab.CollabTestSupport.newSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import belroria.BelroRiaProperties;
import belroria.collab.CollabTestSupport;

import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Notifications of activity in a session go to each other client of the session once; while that
 * client is in the session they wait.
 */
public class CollabNotificationTest {

	@BeforeClass
	public static void settings() throws Exception {
		CollabTestSupport.home();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		CollabTestSupport.cleanUp();
	}

	@Test
	public void aMessageNotifiesEachOtherClientOfTheSessionOnce() throws Exception {
		String ann = newClientId(), bob = newClientId();
		String[] s = newSession(ann);
		// newSession's third element is the numeric session id, sent as a string in the requests
		// and parsed here for the poll filter; its fourth element is the key that the notification
		// must carry.
		int sid = Integer.parseInt(s[2]);
		json(ann, "action", "connect", "sid", s[2], "user", "Ann");
		json(bob, "action", "connect", "sid", s[2], "user", "Bob");
		json(bob, "action", "save", "sid", s[2], "user", "Bob", "msg", "hi");

		CollabNotificationManager manager = CollabNotificationManager.getInstance();
		// Bob caused the change, so he gets nothing; only Ann, the other client, is notified.
		assertEquals(0, manager.getNotifications(bob, 0).size());
		List<CollabNotification> notes = manager.getNotifications(ann, 0);
		assertEquals(1, notes.size());
		assertEquals(sid, notes.get(0).getSidOfChanged());
		assertEquals(s[3], notes.get(0).getSidKeyOfChanged());
		assertEquals("Bob", notes.get(0).getUserNameOfNotifier());
		assertEquals(bob, notes.get(0).getClientIdOfNotifier());
		assertEquals("activity", notes.get(0).getMessageType());
		// The poll above already handed the note out, so polling again finds Ann's queue empty.
		assertEquals(0, manager.getNotifications(ann, 0).size());

		json(bob, "action", "save", "sid", s[2], "user", "Bob", "msg", "again");
		// Polling with the changed session's own id returns nothing but does not consume the note,
		// so the poll with 0 that follows still finds it.
		assertEquals(0, manager.getNotifications(ann, sid).size());
		assertEquals(1, manager.getNotifications(ann, 0).size());
	}

	@Test
	public void aNotificationMailLinksTheSession() throws Exception {
		GreenMail mail = CollabTestSupport.mail();
		// The client id is fresh and the session key is given directly, so no session or
		// connection is needed to build and send the mail.
		CollabNotificationManager.getInstance().sendNotificationAsEmail(newClientId(), "math1234", "Ann", "helper@example.com");
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		String body = GreenMailUtil.getBody(received[0]);
		assertTrue(body, body.contains("Ann has asked for your help"));
		// The link is the configured home URI followed by /chat/ and the session key.
		assertTrue(body, body.contains(BelroRiaProperties.getInstance().getBelroRiaHomeURI() + "/chat/math1234"));
	}
}

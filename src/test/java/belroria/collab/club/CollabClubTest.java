/*
 * Tests CollabClubManager and CollabClubMemberInfo against the database and the local SMTP server.
 * Signup mails a link to _validate_account.jsp carrying the new client id. Login by email and
 * password fails with NoSuchCollabClubMemberException until validateAccount succeeds. A helper
 * given a book and set active sees in CollabHelperQueueView only the tutor requests of that book,
 * first-come first, with a wait estimate for each. Member rows are deleted in finally blocks, and
 * helper rows in cleanUp.
 */
package belroria.collab.club;

import static belroria.collab.CollabTestSupport.json;
import static belroria.collab.CollabTestSupport.newClientId;
import static belroria.collab.CollabTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import belroria.BelroRiaProperties;
import belroria.collab.CollabTestSupport;
import belroria.collab.NoSuchCollabClubMemberException;
import belroria.collab.helper.CollabHelperQueueView;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The collaboration club: signing up, validating the account, and a helper's queue of tutor
 * requests.
 */
public class CollabClubTest {

	@BeforeClass
	public static void settings() throws Exception {
		CollabTestSupport.home();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		// Helper rows of test clients go first, before the shared cleanup deletes their sessions
		// and tutor requests.
		update("delete from RT_CLUB_HELPER where client_id like 'hm_client_test_%'");
		CollabTestSupport.cleanUp();
	}

	@Test
	public void signupMailsTheValidationLinkAndValidationEnablesTheLogin() throws Exception {
		GreenMail mail = CollabTestSupport.mail();
		// nanoTime makes the address unique, so the signup does not meet a member row left by an
		// earlier run.
		String email = "club" + System.nanoTime() + "@example.com";
		String cid = CollabClubManager.signup(email, "Ann", "Lee", "ann", "secret");
		try {
			MimeMessage[] received = mail.getReceivedMessages();
			assertEquals(1, received.length);
			String body = GreenMailUtil.getBody(received[0]);
			String link = BelroRiaProperties.getInstance().getBelroRiaHomeURI() + "/collab/club/_validate_account.jsp?client_id=" + cid;
			assertTrue(body, body.contains(link));

			try {
				new CollabClubMemberInfo(email, "secret");
				fail("not validated yet");
			} catch (NoSuchCollabClubMemberException e) {
				// expected
			}
			// Validation returns true and after it the same email and password log in and yield
			// the signup's client id.
			assertTrue(CollabClubManager.validateAccount(cid));
			assertEquals(cid, new CollabClubMemberInfo(email, "secret").getClientId());
			// An unknown client id makes validateAccount return false rather than throw.
			assertFalse(CollabClubManager.validateAccount("no_such_client"));
		} finally {
			update("delete from RT_CLUB_MEMBER where client_id = ?", cid);
		}
	}

	@Test
	public void aHelperQueueHoldsTheRequestsOfItsBookInOrder() throws Exception {
		String helper = newClientId();
		// A unique book keeps requests from other runs out of this helper's queue.
		String book = "qbook" + System.nanoTime();
		CollabClubMemberInfo member = CollabClubMemberInfo.getOrCreateMemberByClientId(helper);
		try {
			member.setHelperBook(book);
			member.setHelperActive(true);
			member.saveHelperData();

			String cid = newClientId();
			String first = json(cid, "action", "request_rtt", "user", "Ann", "book_title", book + ":Title").getString("message").split(":")[0];
			// "other" plus the book is a different book title, so Bob's request stays out of the
			// queue and the size is 2.
			json(cid, "action", "request_rtt", "user", "Bob", "book_title", "other" + book + ":Title");
			String second = json(cid, "action", "request_rtt", "user", "Cy", "book_title", book + ":Title").getString("message").split(":")[0];

			CollabHelperQueueView queue = new CollabClubMemberInfo(helper).getHelperQueueView();
			assertEquals(2, queue.getRequests().size());
			assertEquals("Ann", queue.getRequests().get(0).getUserName());
			// Ann's request heads the queue with an estimate of 0, and Cy's, with one request
			// ahead, gets 20.
			assertEquals(0, queue.getEstimatedWaitTime(Integer.parseInt(first)));
			assertEquals(20, queue.getEstimatedWaitTime(Integer.parseInt(second)));
			// A queue built with only the category "algebra" gets the label "Public algebra help".
			assertEquals("Public algebra help", new CollabHelperQueueView(null, "algebra", null, null, null).getLabel());
		} finally {
			update("delete from RT_CLUB_MEMBER where client_id = ?", helper);
		}
	}
}

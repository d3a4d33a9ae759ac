/*
 * Tests creating, loading and invalidating subscribers, account updates, comments, the
 * registration mail and card purchases, all against the local database. The one-time set-up copies
 * the services' templates into the test home. Each test makes its own subscribers from unique
 * keys, so runs never share rows. The purchase tests change how the direct payment service
 * answers, and the approving test puts the default back in a finally block. readOne checks what
 * was stored by reading one column straight from a pooled connection.
 */
package belroria.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belroria.BelroRiaException;
import belroria.BelroRiaExceptionUserUnknown;
import belroria.subscriber.service.BelroRiaSubscriberService;

import com.icegreen.greenmail.util.GreenMail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import belroria.util.HMConnectionPool;

import paypal.PayPalDirectPaymentService;

public class BelroRiaSubscriberTest {

	@BeforeClass
	public static void settings() throws Exception {
		// Copies the text and HTML service templates into the test home before any test renders
		// the registration mail or the status table.
		SubscriberTestData.home();
	}

	/**
	 * Passes the same address as both email arguments; the tests depend on the new id also serving
	 * as the first password.
	 */
	static BelroRiaSubscriber newPs(String email) throws Exception {
		return BelroRiaSubscriberManager.newSubscriber("PS", "Pat Parent", email, "Sam", email, "22030", "web", "",
				"test", "high school", "P");
	}

	@Test
	public void createLoadAndInvalidate() throws Exception {
		String email = SubscriberTestData.key("c") + "@home.example";
		BelroRiaSubscriber a = newPs(email);
		BelroRiaSubscriber b = newPs(email);
		// Calling newSubscriber twice with one email is not rejected; each call gets its own id.
		assertNotEquals(a.getId(), b.getId());

		BelroRiaSubscriber loaded = BelroRiaSubscriberManager.findSubscriber(a.getId());
		assertEquals(email, loaded.getEmail());
		// A new subscriber's password starts out equal to its id.
		assertEquals(a.getId(), loaded.getPassword());
		assertEquals("PS", loaded.getSubscriberType());
		assertEquals("high school", loaded.getSchoolType());
		assertTrue(loaded.isValid());
		assertEquals(a.getId(), BelroRiaSubscriberManager.findSubscriberByEmailPassword(email, a.getId()).getId());
		// A wrong password gives null rather than an exception.
		assertNull(BelroRiaSubscriberManager.findSubscriberByEmailPassword(email, "wrong"));

		// invalidate is stored, so a fresh load sees the account as invalid.
		loaded.invalidate();
		assertFalse(BelroRiaSubscriberManager.findSubscriber(a.getId()).isValid());
		try {
			// A key that was never inserted must throw BelroRiaExceptionUserUnknown; fail()
			// catches a lookup that returns normally.
			BelroRiaSubscriberManager.findSubscriber(SubscriberTestData.key("none"));
			fail();
		} catch (BelroRiaExceptionUserUnknown expected) {
		}
	}

	@Test
	public void uniqueIdTakesThePlansPrefix() throws Exception {
		String prefix = SubscriberTestData.key("u");
		// The fourth definition argument is the id prefix that createUniqueID starts with.
		PurchasePlan plan = new PurchasePlan(new PurchasePlanDef("BULK_T", "t", null, prefix, 0, "2030-01-01", null, null));
		String id = BelroRiaSubscriber.createUniqueID(plan);
		// The expected id is the prefix, then digits, then one of five two-letter endings.
		assertTrue(id, id.matches(prefix + "\\d+(ca|de|xe|ac|ba)"));
		// "status = status" changes nothing but still counts matched rows, so 0 shows
		// createUniqueID writes no SUBSCRIBERS row.
		assertEquals(0, SubscriberTestData.sql("update SUBSCRIBERS set status = status where id = ?", id));
	}

	@Test
	public void updateAccountRules() throws Exception {
		String email = SubscriberTestData.key("e") + "@home.example";
		BelroRiaSubscriber a = newPs(email);
		BelroRiaSubscriber b = newPs(SubscriberTestData.key("e") + "@home.example");
		try {
			// An email already held by another active account is refused.
			BelroRiaSubscriber.updateAccount("email", email, b.getId());
			fail("email of another active account");
		} catch (BelroRiaException expected) {
		}
		try {
			// linkedAccount must name an existing school account; a key that was never used is
			// refused.
			BelroRiaSubscriber.updateAccount("linkedAccount", SubscriberTestData.key("nokey"), b.getId());
			fail("not a school key");
		} catch (BelroRiaException expected) {
		}
		String schoolKey = SubscriberTestData.key("s");
		// Creates an "ST" basic account so the link can succeed.
		BelroRiaSubscriberManager.createBasicAccount(schoolKey, "School", "ST", "t@school.example", "t", null);
		BelroRiaSubscriber.updateAccount("linkedAccount", schoolKey, b.getId());
		assertEquals(schoolKey, BelroRiaSubscriberManager.findSubscriber(b.getId()).getLinkedAccount());
		// The value "none" clears the link, which reads back as null.
		BelroRiaSubscriber.updateAccount("linkedAccount", "none", b.getId());
		assertNull(BelroRiaSubscriberManager.findSubscriber(b.getId()).getLinkedAccount());

		BelroRiaSubscriber.updateAccount("password", "secret", a.getId());
		assertEquals(a.getId(), BelroRiaSubscriberManager.findSubscriberByEmailPassword(email, "secret").getId());
	}

	@Test
	public void commentOnEmptyCommentsStartsWithTheDate() throws Exception {
		String id = SubscriberTestData.key("n");
		// Inserts a bare row with no comments, so addComment starts from an empty field.
		SubscriberTestData.sql("insert into SUBSCRIBERS(id, password, status, type) values(?,?,'A','PS')", id, id);
		BelroRiaSubscriberManager.findSubscriber(id).addComment("first note");
		String comments = readOne("select comments from SUBSCRIBERS where id = ?", id);
		// The note must be prefixed by a year-month-day date and a colon, for example "2030-01-5:
		// first note".
		assertTrue(comments, comments.matches("\\d{4}-\\d\\d-\\d+: first note"));
	}

	@Test
	public void registrationCompleteMailsTheConfirmation() throws Exception {
		// Starts the local SMTP server and empties it, so the only message counted is this test's.
		GreenMail mail = SubscriberTestData.mail();
		String email = SubscriberTestData.key("r") + "@home.example";
		BelroRiaSubscriber sub = newPs(email);
		sub.purchaseServices(Arrays.asList(new PurchasePlan("TYPE_SERVICE_SOLUTION")));
		sub.registrationComplete(Arrays.asList(new PurchasePlan("TYPE_SERVICE_SOLUTION")));

		// Waits up to 10 seconds for exactly one message.
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		MimeMessage m = mail.getReceivedMessages()[0];
		assertEquals(email, m.getAllRecipients()[0].toString());
		String body = m.getContent().toString();
		assertTrue(body, body.contains("Access code: " + sub.getId()));
		assertTrue(body, body.contains("Homework Solutions: Enabled through"));
		// The two spaces are part of the text template's output and must match exactly.
		assertTrue(body, body.contains("Live Tutoring:  Not subscribed"));
		// The HTML status shows the same service as table cells.
		assertTrue(sub.getServicesStatusAsHtml().contains("<td>Homework Solutions</td><td>Enabled through"));
	}

	@Test
	public void declinedPurchaseLeavesTheSubscriberUnpaid() throws Exception {
		BelroRiaSubscriber sub = newPs(SubscriberTestData.key("d") + "@home.example");
		try {
			// With no answerer installed, the test expects the payment service to decline.
			purchase(sub);
			fail("the billing stand-in declines");
		} catch (BelroRiaExceptionPurcaseException e) {
			assertFalse(e.getResult().isSuccess());
		}
		// A declined purchase installs no service, writes no TRANSACTIONS row and adds a "Purchase
		// failed" comment.
		assertTrue(BelroRiaSubscriberManager.findSubscriber(sub.getId()).getServices().isEmpty());
		assertEquals("0", readOne("select count(*) from TRANSACTIONS where subscriber_id = ?", sub.getId()));
		assertTrue(readOne("select comments from SUBSCRIBERS where id = ?", sub.getId()).contains("Purchase failed"));
	}

	@Test
	public void approvedPurchaseInstallsTheServices() throws Exception {
		SubscriberTestData.mail();
		// A one-element array lets the anonymous answerer pass back the order total it was sent.
		final String[] total = new String[1];
		PayPalDirectPaymentService.setAnswerer(new PayPalDirectPaymentService.Answerer() {
			public PayPalDirectPaymentService.Response answer(PayPalDirectPaymentService.Request r) {
				total[0] = r.orderTotal;
				PayPalDirectPaymentService.Response ok = new PayPalDirectPaymentService.Response();
				ok.ack = "Success";
				ok.transactionId = "T" + r.invoiceId;
				return ok;
			}
		});
		BelroRiaSubscriber sub = newPs(SubscriberTestData.key("p") + "@home.example");
		try {
			purchase(sub);
		} finally {
			// Removes the answerer even if the purchase throws, so later tests see the declining
			// default again.
			PayPalDirectPaymentService.setAnswerer(null);
		}
		assertEquals("49.90", total[0]); // solution 29.95 + video_all 19.95
		BelroRiaSubscriber loaded = BelroRiaSubscriberManager.findSubscriber(sub.getId());
		BelroRiaSubscriberService solution = loaded.getService("solution");
		assertEquals("A", solution.getStatus());
		assertFalse(solution.isExpired());
		assertEquals("T" + sub.getId(), readOne("select order_id from TRANSACTIONS where subscriber_id = ?", sub.getId()));
	}

	/**
	 * Buys the solution and video plans with fixed card and address details.
	 */
	private static void purchase(BelroRiaSubscriber sub) throws Exception {
		sub.purchaseBelroria("127.0.0.1",
				Arrays.asList(new PurchasePlan("TYPE_SERVICE_SOLUTION"), new PurchasePlan("TYPE_SERVICE_VIDEO")),
				"4111111111111111", "Visa", "123", "12", "2030", "22030", "VA", "1 Main St", "", "Fairfax", "Pat", "Parent");
	}

	/**
	 * Returns the first column of the first row as text, or null when no row matches; the
	 * connection is closed in finally.
	 */
	static String readOne(String sql, String param) throws Exception {
		Connection conn = HMConnectionPool.getConnection();
		try {
			java.sql.PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, param);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			conn.close();
		}
	}
}

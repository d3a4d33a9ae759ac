/*
 * Checks SmartThinkingPurchase.makePurchase against the credential rows in SMARTHINKING_SIGNUP and
 * the mail it sends. Each test adds a free row with freeRow, then buys with the fixed card details
 * from purchase. With no answerer set on PayPalDirectPaymentService, the purchase must throw
 * BelroRiaExceptionPurcaseException, leave the row not complete and send no mail. With an answerer
 * replying Success, the row's user name is returned, its status becomes complete and the buyer
 * gets both the user name and the password by mail.
 */
package belroria.paypal.smartthinking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belroria.subscriber.BelroRiaExceptionPurcaseException;
import belroria.subscriber.SubscriberTestData;
import belroria.util.HMConnectionPool;

import com.icegreen.greenmail.util.GreenMail;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import paypal.PayPalDirectPaymentService;

public class SmartThinkingPurchaseTest {

	@BeforeClass
	public static void settings() throws Exception {
		SubscriberTestData.home();
	}

	/** A free credential with an id above all others, so it is the one handed out next */
	static int freeRow() throws Exception {
		// 1000000000 plus the clock in hundredths of a second modulo 1000000000, which lies
		// between 1000000000 and 1999999999 and so fits an int. A count ending in 000000042 gives
		// 1000000042.
		int id = (int) (1000000000 + (System.currentTimeMillis() / 10) % 1000000000);
		SubscriberTestData.sql("insert into SMARTHINKING_SIGNUP(ST_ID, username, password) values(?,?,?)", id, "user" + id, "pw" + id);
		return id;
	}

	/**
	 * Reads one row's STATUS over a pooled connection that is closed in finally.
	 */
	static String status(int id) throws Exception {
		Connection conn = HMConnectionPool.getConnection();
		try {
			ResultSet rs = conn.createStatement().executeQuery("select STATUS from SMARTHINKING_SIGNUP where ST_ID = " + id);
			rs.next();
			return rs.getString(1);
		} finally {
			conn.close();
		}
	}

	static SmartThinkingPurchase purchase(String email) {
		return new SmartThinkingPurchase(email, "4111111111111111", "Visa", "123", 12, 2030, "US", "22030", "VA",
				"1 Main St", "", "Fairfax", "Pat", "Parent", "smarthinking_test", "127.0.0.1", "99.00");
	}

	@Test
	public void declinedPaymentHandsOutNoLogin() throws Exception {
		GreenMail mail = SubscriberTestData.mail();
		int id = freeRow();
		try {
			purchase(SubscriberTestData.key("st") + "@home.example").makePurchase();
			fail("the billing stand-in declines");
		} catch (BelroRiaExceptionPurcaseException expected) {
		}
		// The row must not be marked complete. The short sleep lets any late mail arrive before
		// checking that none came.
		assertNotEquals("complete", status(id));
		Thread.sleep(500);
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	public void paidPurchaseMailsTheLogin() throws Exception {
		GreenMail mail = SubscriberTestData.mail();
		int id = freeRow();
		String email = SubscriberTestData.key("st") + "@home.example";
		// An answerer that acks every request with Success. It is reset to null in finally, so
		// later tests run without it.
		PayPalDirectPaymentService.setAnswerer(new PayPalDirectPaymentService.Answerer() {
			public PayPalDirectPaymentService.Response answer(PayPalDirectPaymentService.Request r) {
				PayPalDirectPaymentService.Response ok = new PayPalDirectPaymentService.Response();
				ok.ack = "Success";
				return ok;
			}
		});
		SmartThinkingPurchase.UserPass up;
		try {
			up = purchase(email).makePurchase();
		} finally {
			PayPalDirectPaymentService.setAnswerer(null);
		}
		assertEquals("user" + id, up.userName);
		assertEquals("complete", status(id));
		// mail of earlier tests may still arrive (it is sent on a new thread): look for this buyer's
		String body = null;
		// Polls up to 50 times, 100 ms apart (about five seconds), and stops at the first message
		// addressed to this buyer.
		for (int i = 0; i < 50 && body == null; i++, Thread.sleep(100)) {
			for (MimeMessage m : mail.getReceivedMessages())
				if (m.getAllRecipients()[0].toString().equals(email))
					body = m.getContent().toString();
		}
		assertTrue(body, body != null && body.contains("user" + id) && body.contains("pw" + id));
	}
}

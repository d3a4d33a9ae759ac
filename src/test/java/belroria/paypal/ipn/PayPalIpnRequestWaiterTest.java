/*
 * Drives PayPalIpnRequestWaiter.processRequest twice and checks the subscriber records and mail it
 * produces, with GreenMail from SubscriberTestData as the receiver. First a waiter without a login
 * is registered under a key in PayPalIpnManager and processed. It must create a subscriber for the
 * email with an active solution service and mail them. Then a waiter holding that subscriber's
 * login buys the video plan, and the service must land on the existing account despite the
 * different email.
 */
package belroria.paypal.ipn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberLoginInfo;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.subscriber.BelroRiaSubscriberSignupInfo;
import belroria.subscriber.PurchasePlan;
import belroria.subscriber.SubscriberTestData;

import com.icegreen.greenmail.util.GreenMail;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class PayPalIpnRequestWaiterTest {

	@BeforeClass
	public static void settings() throws Exception {
		// Prepares the test home that the subscriber classes read.
		SubscriberTestData.home();
	}

	@Test
	public void paidRequestRegistersTheBuyer() throws Exception {
		GreenMail mail = SubscriberTestData.mail();
		String email = SubscriberTestData.key("ipn") + "@home.example";
		String key = SubscriberTestData.key("k");
		PayPalIpnManager.getInstance().addPendingIpnRequest(key, new PayPalIpnRequestWaiter(key, null, email, "Pat",
				"Parent", "22030", "web", "", "high school", Arrays.asList(new PurchasePlan("TYPE_SERVICE_SOLUTION")),
				new BelroRiaSubscriberSignupInfo()));
		PayPalIpnManager.getInstance().getPendingRequest(key).processRequest();

		BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriberByEmail(email);
		assertEquals("Pat Parent", sub.getResponsibleName());
		assertEquals("A", sub.getService("solution").getStatus());
		// Waits up to 10000 ms for the one expected message.
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		assertEquals(email, mail.getReceivedMessages()[0].getAllRecipients()[0].toString());

		// a logged in buyer's purchase goes to that account
		BelroRiaSubscriberLoginInfo login = BelroRiaSubscriberLoginInfo.createFrom(sub);
		new PayPalIpnRequestWaiter(key, login, "other@home.example", "O", "P", "", "", "", "",
				Arrays.asList(new PurchasePlan("TYPE_SERVICE_VIDEO")), new BelroRiaSubscriberSignupInfo()).processRequest();
		assertEquals("A", BelroRiaSubscriberManager.findSubscriber(sub.getId()).getService("video_all").getStatus());
	}
}

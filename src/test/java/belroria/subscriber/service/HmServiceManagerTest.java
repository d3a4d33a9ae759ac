/*
 * Tests how HmServiceManager handles adding services. Time left on an active service carries over
 * to its replacement, but expired or school-linked services carry none. Buying the general video
 * service replaces the school video service. newSub makes a subscriber with a fresh email;
 * addSolution stores a solution service whose expiry is offset from now. daysBetween compares
 * dates as rounded day counts.
 */
package belroria.subscriber.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import belroria.BelroRiaException;
import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.subscriber.PurchasePlan;
import belroria.subscriber.SubscriberTestData;

import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class HmServiceManagerTest {
	/**
	 * Milliseconds in a day: 86,400,000.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	@BeforeClass
	public static void settings() throws Exception {
		SubscriberTestData.home();
	}

	static BelroRiaSubscriber newSub() throws Exception {
		String email = SubscriberTestData.key("hm") + "@home.example";
		return BelroRiaSubscriberManager.newSubscriber("PS", "P", email, "S", email, "", "", "", "", "", "P");
	}

	/**
	 * A negative offset stores a service that has already expired.
	 */
	static void addSolution(BelroRiaSubscriber sub, long expiresInMillis) throws Exception {
		BelroRiaSubscriberService s = BelroRiaSubscriberServiceFactory.create("solution");
		s.setDateExpire(new Date(System.currentTimeMillis() + expiresInMillis));
		sub.addService(s, new PurchasePlan("TYPE_SERVICE_SOLUTION"));
	}

	/**
	 * Rounds to the nearest whole day; for example, 9.6 days gives 10.
	 */
	static long daysBetween(Date a, Date b) {
		return Math.round((b.getTime() - a.getTime()) / (double) DAY);
	}

	@Test
	public void timeLeftIsCarriedOverToTheNewService() throws Exception {
		BelroRiaSubscriber sub = newSub();
		addSolution(sub, 10 * DAY);
		PurchasePlan plan = new PurchasePlan("TYPE_SERVICE_SOLUTION");
		// The second solution replaces the first rather than being added next to it, since only
		// one service is listed afterward.
		sub.addService(BelroRiaSubscriberServiceFactory.create("solution"), plan);

		List<BelroRiaSubscriberService> services = BelroRiaSubscriberManager.findSubscriber(sub.getId()).getServices();
		assertEquals(1, services.size());
		// dates are stored as days, so the part of today already gone may be lost
		long carried = daysBetween(plan.getExpiration(), services.get(0).getDateExpire());
		assertTrue("" + carried, carried == 9 || carried == 10);
	}

	@Test
	public void expiredOrLinkedServiceCarriesNoTime() throws Exception {
		BelroRiaSubscriber sub = newSub();
		// Expired five days ago, so there is nothing to carry over; the new expiry equals the
		// plan's.
		addSolution(sub, -5 * DAY);
		PurchasePlan plan = new PurchasePlan("TYPE_SERVICE_SOLUTION");
		sub.addService(BelroRiaSubscriberServiceFactory.create("solution"), plan);
		assertEquals(0, daysBetween(plan.getExpiration(), sub.getService("solution").getDateExpire()));

		// a school's service reaches the linked subscriber, but its time is not carried over
		String key = SubscriberTestData.key("hs");
		BelroRiaSubscriber school = BelroRiaSubscriberManager.createBasicAccount(key, "School", "ST", "t@school.example", "t", null);
		BelroRiaSubscriberService v = BelroRiaSubscriberServiceFactory.create("video_school");
		v.setDateExpire(new Date(System.currentTimeMillis() + 100 * DAY));
		// The school account gets a video_school service with 100 days left.
		school.addService(v, new PurchasePlan("TYPE_SERVICE_VIDEO_SCHOOL"));
		BelroRiaSubscriber.updateAccount("linkedAccount", key, sub.getId());
		// Reloads the subscriber so services from the linked school are included.
		sub = BelroRiaSubscriberManager.findSubscriber(sub.getId());
		BelroRiaSubscriberService linked = sub.getService("video_school");
		assertTrue(linked.getFromLinkedAcct());
		long left = daysBetween(new Date(), linked.getDateExpire());
		// 99 or 100, depending on the day rounding.
		assertTrue("" + left, left == 99 || left == 100);

		PurchasePlan vplan = new PurchasePlan("TYPE_SERVICE_VIDEO_SCHOOL");
		// Buying the subscriber's own video_school while linked to the school's.
		sub.addService(BelroRiaSubscriberServiceFactory.create("video_school"), vplan);
		BelroRiaSubscriberService own = null;
		// Passing true includes linked services, so the loop keeps only the subscriber's own
		// entry.
		for (BelroRiaSubscriberService s : HmServiceManager.getInstance().getServices(sub.getId(), true))
			if (s.getService().getName().equals("video_school") && !s.getFromLinkedAcct())
				own = s;
		// The linked 100 days are not added to the subscriber's own service.
		assertEquals(0, daysBetween(vplan.getExpiration(), own.getDateExpire()));
	}

	@Test
	public void allServicesListEveryDefinitionAndInstallReplacesTheOtherVideo() throws Exception {
		BelroRiaSubscriber sub = newSub();
		sub.purchaseServices(java.util.Arrays.asList(new PurchasePlan("TYPE_SERVICE_VIDEO_SCHOOL")));
		// Buying the video plan after the school video leaves only video_all.
		sub.purchaseServices(java.util.Arrays.asList(new PurchasePlan("TYPE_SERVICE_VIDEO")));
		List<BelroRiaSubscriberService> own = sub.getServices();
		assertEquals(1, own.size());
		assertEquals("video_all", own.get(0).getService().getName());

		List<BelroRiaSubscriberService> all = HmServiceManager.getInstance().getAllServices(sub.getId());
		// Each service definition appears once in a subscriber's full list, whether or not it is
		// owned.
		assertEquals(HmServiceManager.getInstance().getAllServices().size(), all.size());
		assertTrue(sub.getServicesStatusAsText().contains("Math Videos: All Videos Enabled through"));
		try {
			BelroRiaSubscriberServiceFactory.create("no_such_service");
			// Reached only if create accepts an unknown name, which fails the test.
			assertFalse(true);
		} catch (BelroRiaException expected) {
		}
	}
}

/*
 * Runs LWLIntegrationManager against an LwlApiServer on a free local port, with lwl_api_url
 * pointed at it. Setup creates subscribers with LWL_TUTORING rows, two books (only one of them in
 * a category) and a three-level video table of contents, then flushes caches. The server subclass
 * records each request's parameters, so a test can read what the last call sent. Tests cover id
 * mapping, registration, purchases, minutes and the session links built for each content type. The
 * tests share one server, so each test that registers a subscriber unregisters it at its end.
 */
package belroria.lwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.TestSettings;
import belroria.flusher.BelroriaFlusher;
import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.subscriber.BelroRiaSubscriberSignupInfo;
import belroria.subscriber.PurchasePlan;
import belroria.subscriber.SubscriberTestData;
import belroria.thinkwell.VideoTestData;
import belroria.util.HMConnectionPool;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lwl.LwlApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The LWL jobs against the partner stand-in (lwl.LwlApiServer on a free local port, which
 * lwl_api_url points at), on subscribers, LWL_TUTORING rows, a book and a video made here.
 */
public class LWLIntegrationManagerTest {
	static LwlApiServer server;
	/** the structs the stand-in received, in order */
	static final List<Map<?, ?>> requests = Collections.synchronizedList(new ArrayList<Map<?, ?>>());
	static LWLIntegrationManager lwl;
	static VideoTestData video = new VideoTestData();
	/**
	 * Account n gets lwl_id base + n; the factor 10 leaves room for n from 0 to 9, and base + 9
	 * stays unmapped for the error test.
	 */
	static final int base = 800000000 + (int) (Math.abs(System.nanoTime()) % 1000000) * 10;
	static String ps, st1, st2, badSchool, unmapped, book, bookNoCategory, category;
	static int videoNumber;
	static final List<String> accounts = new ArrayList<String>();

	@BeforeClass
	public static void setUp() throws Exception {
		TestSettings.home();
		// Logs each request's parameters before the default reply, so tests can inspect the last
		// struct sent.
		server = new LwlApiServer(0) {
			@Override
			protected synchronized Map<String, Object> answer(String method, Map<?, ?> params) {
				requests.add(params);
				return super.answer(method, params);
			}
		};
		server.start();
		// Must be set before the manager makes any call, so its requests reach this local server.
		BelroRiaProperties.getInstance().getPropertiesObject().setProperty("lwl_api_url", server.getUrl());
		lwl = LWLIntegrationManager.getInstance();

		// ps is a PS account with school 0; st1 and st2 are ST accounts with schools 4401 and 4402
		// and account types 1 and 2. badSchool is an ST account with school 0, and unmapped is
		// only a key with no account.
		ps = account("PS", 0, 0, 0);
		st1 = account("ST", 1, 4401, 1);
		st2 = account("ST", 2, 4402, 2);
		badSchool = account("ST", 3, 0, 1);
		unmapped = SubscriberTestData.key("lwlnone");

		book = SubscriberTestData.key("lwlb");
		bookNoCategory = SubscriberTestData.key("lwln");
		category = "LWL Geometry " + book;
		SubscriberTestData.sql("insert into BOOKINFO(TEXTCODE, TEXTNAME) values(?,?),(?,?)", book, "Geometry", bookNoCategory, "Other");
		SubscriberTestData.sql("insert into CATEGORIES(category, is_default) values(?,1)", category);
		SubscriberTestData.sql("insert into BOOKINFO_CATEGORIES(textcode, category) values(?,?)", book, category);

		// Three TOC levels, each the parent of the next, with the video placed under the third;
		// their titles shape the ContentURL slug checked later.
		int s = video.toc(1, "Lwl " + video.word, 0, "Lwl " + video.word);
		int c = video.toc(2, "Lwl " + video.word, s, "Triangles");
		int g = video.toc(3, "Lwl " + video.word, c, "Angle Sums");
		videoNumber = video.base;
		video.video(g, 1, videoNumber, "Angles of a Triangle", 1);
		// Flushes caches so later lookups see the books, categories and video just inserted.
		BelroriaFlusher.getInstance().flushAll();
	}

	/** a subscriber of this type with an LWL_TUTORING row (lwl_id = base + n) */
	static String account(String type, int n, int schoolId, int accountType) throws Exception {
		String id = SubscriberTestData.key("lwl");
		BelroRiaSubscriberManager.createBasicAccount(id, "LWL Test", type, id + "@home.example", "lwl test", null);
		SubscriberTestData.sql("insert into LWL_TUTORING(lwl_id, subscriber_id, school_id, account_type) values(?,?,?,?)",
				base + n, id, schoolId, accountType);
		accounts.add(id);
		return id;
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (server != null)
			server.shutdown();
		for (String id : accounts) {
			SubscriberTestData.sql("delete from LWL_TUTORING where subscriber_id = ?", id);
			SubscriberTestData.sql("delete from SUBSCRIBERS where id = ?", id);
		}
		SubscriberTestData.sql("delete from BOOKINFO_CATEGORIES where textcode = ?", book);
		SubscriberTestData.sql("delete from CATEGORIES where category = ?", category);
		SubscriberTestData.sql("delete from BOOKINFO where TEXTCODE in (?,?)", book, bookNoCategory);
		video.clean();
	}

	@Test
	public void theAccountIsMappedBothWays() throws Exception {
		LWLIntegrationManager.LwlAccountInfo info = lwl.getLwlIntegrationKey(st1);
		assertEquals(1, info.getAccountType().intValue());
		assertEquals(base + 1, info.getStudentId().intValue());
		assertEquals(4401, info.getSchoolId().intValue());
		assertEquals(st2, lwl.getBelroriaIdFromIntegrationKey(base + 2));

		// Each lookup must throw BelroRiaException: a key with no account, an ST account with
		// school 0, and an lwl_id no row holds.
		for (Object bad : new Object[] { unmapped, badSchool, base + 9 }) {
			try {
				if (bad instanceof String)
					lwl.getLwlIntegrationKey((String) bad);
				else
					lwl.getBelroriaIdFromIntegrationKey((Integer) bad);
				fail("no error for " + bad);
			} catch (BelroRiaException expected) {
			}
		}
	}

	@Test
	public void registeringTwiceSucceedsAndIsNoted() throws Exception {
		String id = account("PS", 4, 0, 0);
		BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber(id);
		// A second registration still returns true, but the server's duplicate answer is noted in
		// the subscriber's comments next to the first registration's lwl id.
		assertTrue(lwl.registerUserWithLwl(sub));
		Map<?, ?> sent = requests.get(requests.size() - 1);
		assertEquals("" + (base + 4), sent.get("PLStudentNumber"));
		assertEquals(id + "@home.example", sent.get("Email"));
		assertTrue(lwl.registerUserWithLwl(sub));

		String comments = comments(id);
		assertTrue(comments, comments.contains("LWL registration failed: Student already exists"));
		assertTrue(comments, comments.contains("LWL registration: " + (base + 4)));
		lwl.unregisterUnser(id);
	}

	@Test
	public void aPurchaseIsDeclinedAndLeavesNoMinutes() throws Exception {
		BelroRiaSubscriber sub = registered(ps);
		// The server declines this purchase, so it returns false and remaining minutes stay 0.
		assertFalse(lwl.purchasePricePlan(sub, new PurchasePlan("TYPE_SERVICE_TUTORING_100")));
		assertEquals(0, lwl.getRemainingMinute(ps).intValue());
		lwl.unregisterUnser(ps);
	}

	@Test
	public void minutesActivityAndUnregistering() throws Exception {
		registered(st1);
		assertEquals(0, lwl.getRemainingMinute(st1).intValue());
		assertFalse(lwl.isStudentInActiveSession(st1));
		// The first unregister returns true and the second false; after that, remaining minutes
		// read -1.
		assertTrue(lwl.unregisterUnser(st1));
		assertFalse(lwl.unregisterUnser(st1));
		assertEquals(-1, lwl.getRemainingMinute(st1).intValue());
		assertFalse(lwl.isStudentInActiveSession(st1));
	}

	@Test
	public void planNamesMapToPricePlansAndTheCardIsSentAsLwlWantsIt() throws Exception {
		BelroRiaSubscriber sub = registered(ps);
		// Each plan name after TYPE_SERVICE_ maps to a numeric PricePlan; TUTORING_50_AUTORECHARGE
		// and TUTORING_50_ONECHARGE both map to 81.
		Object[][] plans = { { "TUTORING_50_AUTORECHARGE", 81 }, { "BUNDLE_2", 90 }, { "BUNDLE_3", 91 },
				{ "TUTORING_50_INTRO_AUTORECHARGE", 85 }, { "TUTORING_180", 79 }, { "TUTORING_100", 83 },
				{ "TUTORING_0", 78 }, { "TUTORING_600", 88 }, { "TUTORING_50_14", 72 }, { "TUTORING_50_ONECHARGE", 81 } };
		for (Object[] plan : plans) {
			lwl.purchasePricePlan(sub, new PurchasePlan("TYPE_SERVICE_" + plan[0]));
			Map<?, ?> sent = requests.get(requests.size() - 1);
			assertEquals(plan[0].toString(), plan[1], sent.get("PricePlan"));
			// Card fields as sent: the number as digits only, with dashes and spaces removed.
			// Month 3 and year 2030 give 330, and zip 02134 goes as the int 2134, losing its
			// leading 0.
			if (plan[0].equals("TUTORING_0")) {
				assertEquals("4111111111111111", sent.get("CCNumber"));
				assertEquals("330", sent.get("DateExpire"));
				assertEquals(2134, sent.get("ZipCode"));
				assertEquals("Pat", sent.get("CardHolderFirstName"));
			}
		}
		// A non-tutoring plan throws before any request is sent, so the request count stays the
		// same.
		int before = requests.size();
		try {
			lwl.purchasePricePlan(sub, new PurchasePlan("TYPE_SERVICE_SOLUTION"));
			fail();
		} catch (BelroRiaException expected) {
		}
		assertEquals(before, requests.size());
		lwl.unregisterUnser(ps);
	}

	@Test
	public void theSessionLinkCarriesSchoolAndStudentNumbers() throws Exception {
		// A PS account sends its student number and an empty school number. st1 (account type 1)
		// sends both numbers, while st2 (account type 2) sends only the school number.
		String url = lwl.createNewSession(ps, "/review/a.html", "review");
		assertTrue(url, url.startsWith("http://www.instantmathhelp.com/IMHMap/?PL=2&"));
		assertEquals("" + base, param(url, "PLStudentNumber"));
		assertEquals("", param(url, "PLSchoolNumber"));

		url = lwl.createNewSession(st1, "/review/a.html", "review");
		assertEquals("" + (base + 1), param(url, "PLStudentNumber"));
		assertEquals("4401", param(url, "PLSchoolNumber"));

		url = lwl.createNewSession(st2, "/review/a.html", "review");
		assertEquals("", param(url, "PLStudentNumber"));
		assertEquals("4402", param(url, "PLSchoolNumber"));
		assertEquals("AskQuestion", param(url, "Action"));
	}

	@Test
	public void theContentDirectionFollowsTheContentType() throws Exception {
		// For a solution, the book code comes from the pid and the book's category names it in the
		// direction. A book with no category falls back to its code, and a URL with no pid gives
		// no direction.
		String url = lwl.createNewSession(ps, "/tutor/?pid=" + book + "_1_1_Ex_5_10", "solution");
		assertEquals("/tutor/?pid=" + book + "_1_1_Ex_5_10", param(url, "ContentURL"));
		assertEquals("Please view the " + category + " solution before solving the problem.", param(url, "ContentDirection"));

		url = lwl.createNewSession(ps, "/tutor/?pid=" + bookNoCategory + "_1_1_Ex_5_10", "solution");
		assertEquals("Please view the " + bookNoCategory + " solution before solving the problem.", param(url, "ContentDirection"));
		assertEquals("", param(lwl.createNewSession(ps, "/tutor/", "solution"), "ContentDirection"));

		String direction = "You can see how similar " + category + " problems are solved.";
		// bookindex takes the book from the path after /help/homework/, with or without a further
		// path or query.
		url = lwl.createNewSession(ps, "/help/homework/" + book + "/chapter1.html?x=1", "bookindex");
		assertEquals(direction, param(url, "ContentDirection"));
		assertEquals(direction, param(lwl.createNewSession(ps, "/help/homework/" + book, "bookindex"), "ContentDirection"));

		// The slug is built from the level-1 and level-2 titles plus the video title, lowercased
		// with dashes; the level-3 title Angle Sums is not used.
		url = lwl.createNewSession(ps, "/videos/?video=" + videoNumber, "video");
		assertEquals("/video-help/lwl-" + video.word + "/triangles/angles-of-a-triangle", param(url, "ContentURL"));
		assertEquals("The student was viewing a Lwl " + video.word + " video titled \"Angles of a Triangle\".",
				param(url, "ContentDirection"));

		// A review keeps its URL but gets no direction; the unknown type "other" sends neither.
		url = lwl.createNewSession(ps, "/review/topics/angles.html", "review");
		assertEquals("/review/topics/angles.html", param(url, "ContentURL"));
		assertEquals("", param(url, "ContentDirection"));

		url = lwl.createNewSession(ps, "/review/topics/angles.html", "other");
		assertEquals("", param(url, "ContentURL"));
		assertEquals("", param(url, "ContentDirection"));
	}

	/** the subscriber, registered at the stand-in, with billing details */
	static BelroRiaSubscriber registered(String id) throws Exception {
		BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber(id);
		assertTrue(lwl.registerUserWithLwl(sub));
		BelroRiaSubscriberSignupInfo info = sub.getSignupInfo();
		info.setFirstName("Pat");
		info.setLastName("Parent");
		info.setBillingAddress("1 Main St");
		info.setBillingCity("Fairfax");
		info.setBillingState("VA");
		info.setBillingZip("02134");
		info.setCardType("Visa");
		info.setCardNumber("4111-1111 1111-1111");
		info.setCardCcv("123");
		info.setCardExpMonth("3");
		info.setCardExpYear("2030");
		return sub;
	}

	/**
	 * Returns the decoded value of the first name= pair in the query and throws if the name is
	 * absent, so a missing parameter fails the test instead of reading as empty.
	 */
	static String param(String url, String name) throws Exception {
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
		}
		throw new AssertionError("no " + name + " in " + url);
	}

	/**
	 * Reads the SUBSCRIBERS comments column, where the registration results checked above are
	 * noted.
	 */
	static String comments(String id) throws Exception {
		Connection conn = HMConnectionPool.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("select comments from SUBSCRIBERS where id = ?");
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getString(1);
		} finally {
			conn.close();
		}
	}
}

/*
 * Calls the Login servlet through Call, which fills request parameters and cookies and records any
 * redirect, forward, added cookies and written text. settings loads a geo-location range whose
 * location is in VA, and IP_VA is the client address of every call. The tests build accounts
 * through the subscriber manager or by direct SQL and check where each login lands. They cover
 * school-key logins, failed logins, the geo-location rule, partner trials and the "check" action
 * that compares an account cookie with the current account.
 */
package belroria.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import belroria.TestSettings;
import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.subscriber.PurchasePlan;
import belroria.subscriber.SubscriberTestData;
import belroria.subscriber.service.BelroRiaSubscriberService;
import belroria.subscriber.service.BelroRiaSubscriberServiceFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {

	static final String IP_VA = "198.51.100.7"; // in the test range below, located in VA

	@BeforeClass
	public static void settings() throws Exception {
		SubscriberTestData.home();
		// Rows are deleted before inserting under the same location id, so reruns never leave
		// duplicate ranges. The location is US, VA, Fairfax.
		SubscriberTestData.sql("delete from geo_location_ip_range where loc_id = 880101");
		SubscriberTestData.sql("delete from geo_location_info where loc_id = 880101");
		SubscriberTestData.sql("insert into geo_location_ip_range(begin_ip, end_ip, loc_id) values(3325256704, 3325256959, 880101)");
		SubscriberTestData.sql("insert into geo_location_info(loc_id, country_code, state_or_region, city) values(880101, 'US', 'VA', 'Fairfax')");
	}

	/** One request to Login and what it answered */
	static class Call {
		/**
		 * The request reads params and cookiesIn; the response fills cookiesOut, redirect and out.
		 * redirect and forward stay null unless the servlet redirects or calls a dispatcher.
		 */
		Map<String, String> params = new HashMap<String, String>();
		List<Cookie> cookiesIn = new ArrayList<Cookie>();
		List<Cookie> cookiesOut = new ArrayList<Cookie>();
		String redirect;
		String forward;
		StringWriter out = new StringWriter();

		Call(String... nameValues) {
			for (int i = 0; i < nameValues.length; i += 2)
				params.put(nameValues[i], nameValues[i + 1]);
		}

		Call run() throws Exception {
			final PrintWriter writer = new PrintWriter(out, true);
			HttpServletRequest req = TestSettings.proxy(HttpServletRequest.class, (p, m, a) -> {
				switch (m.getName()) {
				case "getParameter": return params.get(a[0]);
				case "getRemoteAddr": return IP_VA;
				case "getCookies": return cookiesIn.toArray(new Cookie[0]);
				case "getRequestDispatcher":
					// Only the path is kept here; forward is set when any dispatcher method is
					// called, not when the dispatcher is fetched.
					final String path = (String) a[0];
					return TestSettings.proxy(RequestDispatcher.class, (p2, m2, a2) -> {
						forward = path;
						return null;
					});
				default: return null;
				}
			});
			HttpServletResponse res = TestSettings.proxy(HttpServletResponse.class, (p, m, a) -> {
				switch (m.getName()) {
				case "addCookie": cookiesOut.add((Cookie) a[0]); return null;
				case "sendRedirect": redirect = (String) a[0]; return null;
				case "getWriter": return writer;
				default: return null;
				}
			});
			new Login().service(req, res);
			// Returning this lets a test build, run and read a call in one expression.
			return this;
		}

		String cookie(String name) {
			// The first added cookie with the name wins; null if none was added.
			for (Cookie c : cookiesOut)
				if (c.getName().equals(name))
					return c.getValue();
			return null;
		}
	}

	/**
	 * Creates a school account of type "ST" with the solution service under the plan. It then
	 * overwrites its status by SQL, so the same helper makes both the accepted "A" account and the
	 * refused "C" one.
	 */
	static BelroRiaSubscriber school(String status) throws Exception {
		String key = SubscriberTestData.key("ls");
		PurchasePlan plan = new PurchasePlan("TYPE_SERVICE_SOLUTION");
		BelroRiaSubscriber sub = BelroRiaSubscriberManager.createBasicAccount(key, "School", "ST", "t@school.example",
				plan.getDescription(), plan.getExpiration());
		sub.addService(BelroRiaSubscriberServiceFactory.create("solution"), plan);
		SubscriberTestData.sql("update SUBSCRIBERS set status = ? where id = ?", status, key);
		return sub;
	}

	@Test
	public void schoolKeyLoginSetsTheCookiesAndRedirects() throws Exception {
		BelroRiaSubscriber sub = school("A");
		// The content path is mapped to a library page: the login redirects there and does not
		// forward.
		Call c = new Call("hmid", sub.getId(), "content", "/home2/subjects/algebra.html").run();
		assertNull(c.forward);
		assertTrue(c.redirect, c.redirect.endsWith("/algebra1-library.html"));
		assertEquals(sub.getId(), c.cookie("belroria_registration"));
		// hm_account holds URL-encoded JSON with the access code and service list.
		String json = URLDecoder.decode(c.cookie("hm_account"), "UTF-8");
		assertTrue(json, json.contains("\"accessCode\":\"" + sub.getId() + "\"") && json.contains("\"services\":\"solution\""));

		// the cookie is current: check answers OK; once the account changes it is stale
		Call check = new Call("action", "check");
		check.cookiesIn.add(new Cookie("hm_account", c.cookie("hm_account")));
		assertEquals("OK", check.run().out.toString());
		// After the account row changes, the cookie saved from the login no longer matches, and
		// check answers "REFRESH" instead of "OK".
		SubscriberTestData.sql("update SUBSCRIBERS set time_zone_code = 'VA' where id = ?", sub.getId());
		Call stale = new Call("action", "check", "hmid", sub.getId());
		stale.cookiesIn.add(new Cookie("hm_account", c.cookie("hm_account")));
		assertEquals("REFRESH", stale.run().out.toString());
	}

	@Test
	public void failedLoginsGoToTheFailPage() throws Exception {
		BelroRiaSubscriber canceled = school("C");
		// Both the status "C" account and a key with no account go to the fail page.
		assertEquals("/login_fail.html", new Call("hmid", canceled.getId(), "byid", "1").run().forward);
		assertEquals("/login_fail.html", new Call("hmid", SubscriberTestData.key("x"), "byid", "1").run().forward);

		String email = SubscriberTestData.key("le") + "@home.example";
		BelroRiaSubscriber ps = BelroRiaSubscriberManager.newSubscriber("PS", "P", email, "S", email, "", "", "", "", "", "P");
		assertEquals("/login_fail.html", new Call("hmid", email, "pwd", "wrong").run().forward);
		// A correct password with content starting with "//" is still sent to /index.html, not to
		// that content.
		Call ok = new Call("hmid", email, "pwd", ps.getPassword(), "content", "//elsewhere.example/");
		assertEquals("/index.html", ok.run().redirect);
	}

	@Test
	public void geoLocationRuleDecidesTheLogin() throws Exception {
		BelroRiaSubscriber sub = school("A");
		// check_geo_location turns the rule on. The caller's IP lies in VA, so zone CA fails, zone
		// VA succeeds, and a restrict row for this IP and subscriber fails the login again.
		SubscriberTestData.sql("update SUBSCRIBERS set check_geo_location = 1, time_zone_code = 'CA' where id = ?", sub.getId());
		assertEquals("/login_fail.html", new Call("hmid", sub.getId()).run().forward);

		SubscriberTestData.sql("update SUBSCRIBERS set time_zone_code = 'VA' where id = ?", sub.getId());
		assertEquals("/index.html", new Call("hmid", sub.getId()).run().redirect);

		SubscriberTestData.sql("insert into geoloc_ipaddr_subscriber_restrict(ip_addr, subscriber_id, is_restricted) values(?,?,1)", IP_VA, sub.getId());
		assertEquals("/login_fail.html", new Call("hmid", sub.getId()).run().forward);
	}

	@Test
	public void partnerTrialIsCreatedAndRenewedWhenExpired() throws Exception {
		String key = SubscriberTestData.key("nt");
		// hmreg "nt" with a key creates account "nt_" + key. It has type ST, the given location as
		// time zone, and the solution and video_school services.
		Call c = new Call("hmreg", "nt", "key", key, "location", "VA").run();
		assertEquals("/index.html", c.redirect);
		BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber("nt_" + key);
		assertEquals("ST", sub.getSubscriberType());
		assertEquals("VA", sub.getTimeZoneCode());
		BelroRiaSubscriberService solution = sub.getService("solution");
		assertFalse(solution.isExpired());
		assertTrue(sub.getService("video_school") != null);

		// All of the subscriber's services are backdated. A second call without location then
		// renews the solution service, and the time zone becomes "YY".
		SubscriberTestData.sql("update SUBSCRIBERS_SERVICES set date_expire = '2001-01-01' where subscriber_id = ?", sub.getId());
		assertTrue(BelroRiaSubscriberManager.findSubscriber(sub.getId()).getService("solution").isExpired());
		assertEquals("/index.html", new Call("hmreg", "nt", "key", key).run().redirect);
		sub = BelroRiaSubscriberManager.findSubscriber(sub.getId());
		assertFalse(sub.getService("solution").isExpired());
		assertEquals("YY", sub.getTimeZoneCode());
	}
}

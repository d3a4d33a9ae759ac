/*
 * Handles login requests by finding a subscriber, setting that subscriber's cookies and sending
 * the browser on to a content page. With action=check, cookie login info that still matches the
 * stored subscriber is answered with "OK" straight away. Otherwise an id is taken from hmid, or a
 * partner trial account is created or reused from hmreg and key. The subscriber is then checked
 * for validity and, optionally, geolocation. A local content path, with legacy paths mapped,
 * receives the redirect, or "REFRESH" is written for action requests.
 * BelroRiaExceptionReturnToReferrer sends the user back to the Referer, and every other failure is
 * forwarded to /login_fail.html.
 */
package belroria.servlet;

import belroria.BelroRiaExceptionUserUnknown;
import belroria.BelroRiaLogger;
import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;
import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberLoginInfo;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.subscriber.PurchasePlan;
import belroria.subscriber.service.BelroRiaSubscriberService;
import belroria.subscriber.service.BelroRiaSubscriberServiceFactory;
import belroria.util.geolocation.GeoLocationChecker;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process BelroRia login information
 * 
 */
public class Login extends HttpServlet {
	/**
	 * Read once when the class loads; it is the directory prefix for every target page in the
	 * legacy map.
	 */
	static String ld = BelroRiaProperties.getInstance().getStaticLibraryDir();
	private static final Logger logger = LoggerFactory
			.getLogger(Login.class);

	/**
	 * 60*60*24*7 = 604800 seconds, the one-week lifetime given to the login cookies.
	 */
	static int SEC_IN_ONE_WEEK = 60 * 60 * 24 * 7;

	/**
	 * Each row is {old subject page path, new library page under ld}. Content paths are matched
	 * against the first column exactly, and printEncartaInfo also uses that column to build its
	 * links.
	 */
	static String[][] __legacyMap = {
			{ "/home2/subjects/courses1to3.html",
					ld + "/middlemathseries-library.html" },
			{ "/home2/subjects/prealgebra.html",
					ld + "/pre-algebra-library.html" },
			{ "/home2/subjects/algebra.html", ld + "/algebra1-library.html" },
			{ "/home2/subjects/algebra2.html", ld + "/algebra2-library.html" },
			{ "/home2/subjects/geometry.html", ld + "/geometry-library.html" },
			{ "/home2/subjects/trigonometry.html",
					ld + "/trigonometry-library.html" },
			{ "/home2/subjects/precalculus.html",
					ld + "/precalculus-library.html" },
			{ "/home2/subjects/calculus.html", ld + "/calculus-library.html" },
			{ "/home2/subjects/college_algebra.html",
					ld + "/collegealgebra-library.html" } };

	/**
	 * Overrides service, so GET, POST and every other method share this login flow.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {

			if (logger.isDebugEnabled())
				logger.debug("in service()");

			// These no-cache headers keep browsers and proxies from reusing a login response, so
			// the cookies and redirect are produced fresh each time.
			response.setHeader("Cache-Control", "no-cache");
			response.setDateHeader("Expires", 0);
			response.setHeader("Pragma", "No-cache");

			
			// An empty action counts as absent, so it leads to a normal redirect rather than the
			// "REFRESH" reply.
			String refreshAction = request.getParameter("action");
			if (refreshAction != null && refreshAction.length() == 0)
				refreshAction = null;
			
			boolean currentInfoIsStale = true;
			// Only "check" runs the stale test. When the info is current the client gets "OK" and
			// nothing else happens. When it is stale, or for any other non-empty action, the full
			// login runs and ends with "REFRESH".
			if (refreshAction != null && refreshAction.equals("check")) {
				currentInfoIsStale = checkLoginInfoNeedsRefreshing(request);
				if (!currentInfoIsStale) {
					response.getWriter().write("OK");
					response.getWriter().flush();
					return;
				}
			}
			
			
			// The mere presence of encartainfo, whatever its value, returns the page of login
			// links instead of logging in.
			if (request.getParameter("encartainfo") != null) {
				response.setContentType("text/html");
				printEncartaInfo(response.getWriter());
				return;
			}

			BelroRiaProperties.getInstance();

			// hmid takes precedence. Otherwise hmreg needs a key, and createOrReuseTrialId returns
			// null unless hmreg is "nt" in any case, for example hmreg=xx&key=5 yields null.
			String id = request.getParameter("hmid");
			if (id == null) {
				String hmreg = request.getParameter("hmreg");
				if (hmreg != null) {
					String key = request.getParameter("key");
					if (key == null) {
						throw new Exception("hmreg must have an associated key");
					}

					String timeZoneCode = request.getParameter("location");
					String type = request.getParameter("type");
					id = createOrReuseTrialId(hmreg, key, timeZoneCode, type);
				} else {
					throw new Exception("'hmid' must be specified");
				}
			}

			// This catches the null id returned for an unrecognised hmreg.
			if (id == null)
				throw new Exception("id must be set");

			// Lookup, validation and cookie setting are serialised across all requests by locking
			// on the shared static hold.
			synchronized (hold) {

				if (logger.isDebugEnabled())
					logger.debug("in synchronized block");

				// The id is first tried as a school id. If that fails it is tried as an email with
				// pwd when pwd is given, or as a plain subscriber id when byid is present. With
				// neither parameter the login fails.
				BelroRiaSubscriber sub = BelroRiaSubscriberManager
						.findSubscriberSchoolByIdPassword(id);

				if (sub == null) {
					// Try to log in with an email address and password pair
					// for normal belroria (non trial) users
					String pwd = request.getParameter("pwd");

					if (pwd != null)
						sub = BelroRiaSubscriberManager
								.findSubscriberByEmailPassword(id, pwd);
					else if (request.getParameter("byid") != null) {
						sub = BelroRiaSubscriberManager.findSubscriber(id);
					}

					if (sub == null) {
						throw new Exception("Subscriber account was not found");
					}
				}

				if (!sub.isValid())
					throw new Exception("Subscriber is not currently valid");

				boolean geoLocOK = true;
				// The geolocation check runs only when the subscriber's flag is exactly "Y"; the
				// flag must be non-null here.
				if (sub.getCheckGeoLocation().equals("Y")) {
					String ipAddr = request.getRemoteAddr();
					geoLocOK = GeoLocationChecker.isIPAddressOKForAccount(
							ipAddr, sub);
				}

				if (geoLocOK == false) {
					throw new Exception("geo location check failed");
				}

				/** SET SUBSCRIBER COOKIE
				 * 
				 */
				setSubscriberCookies(request, response, sub);
			}

			String pageTo = request.getParameter("content");

			if (pageTo == null || pageTo.length() == 0 || !isLocalPath(pageTo))
				pageTo = "/index.html";
			else {
				// Check for a legacy file and map it to its new counterpart
				for (int i = 0; i < __legacyMap.length; i++) {
					if (pageTo.equals(__legacyMap[i][0])) {
						pageTo = __legacyMap[i][1];
						break;
					}
				}
			}


			// Refreshes that are not for checking the login state just need REFRESH returned
			if (refreshAction != null) {
				// Cookies are already set at this point. Action requests get the text "REFRESH"
				// instead of a redirect, so a script can reload the page itself.
				response.getWriter().write("REFRESH");
				response.getWriter().flush();
			}
			else {
				BelroRiaLogger.logMessage("login", "info", "Content: " + pageTo);
				response.sendRedirect(pageTo);
			}
		} catch (BelroRiaExceptionReturnToReferrer hmerf) {
			// All roads lead back to referrer
			String referrer = request.getHeader("Referer");
			// Raised when the trial key is empty; without a Referer header the user is sent to the
			// home page.
			if (referrer == null)
				referrer = "/index.html";
			response.sendRedirect(referrer);
		} catch (Throwable purExcep) {
			// Catching Throwable also sends errors outside the Exception hierarchy to the failure
			// page, with the cause stored under the standard JSP exception attribute.
			BelroRiaLogger.logMessage("login", "error", "Error logging in");
			request.setAttribute("javax.servlet.jsp.jspException", purExcep);
			request.getRequestDispatcher("/login_fail.html").forward(request,
					response);
		}
	}

	/**
	 * Create new cookie with value if none exists, otherwise just set value on
	 * existing cookie.
	 * 
	 * @param cookies
	 * @param response
	 * @param name
	 * @param value
	 */
	private void createOrReuseCookie(Cookie[] cookies,
			HttpServletResponse response, String name, String value) {
		Cookie c = BelroRiaUtilities.getCookieObject(cookies, name);
		if (c != null) {
			c.setMaxAge(0);
			c = null;
		}
		
		if (c != null)
			c.setValue(value);
		else {
			c = new Cookie(name, value);
			c.setPath("/");
			response.addCookie(c);
		}
		c.setMaxAge(SEC_IN_ONE_WEEK);
	}

	/**
	 * Set belroria_registration and hm_account cookies
	 * 
	 * @param request
	 * @param response
	 * @param sub
	 * @throws Exception
	 */
	public static void setSubscriberCookies(HttpServletRequest request,
			HttpServletResponse response, BelroRiaSubscriber sub)
			throws Exception {
		// Nothing is set for an invalid subscriber. hm_account carries the login info as
		// URL-encoded JSON, and belroria_registration carries the subscriber id, both with path
		// "/" and a one-week lifetime.
		if (sub.isValid()) {

			/**
			 * HM_ACCOUNT COOKIE
			 */
			BelroRiaSubscriberLoginInfo loginInfo = BelroRiaSubscriberLoginInfo
					.createFrom(sub);

			// Store new cookie
			String accountCookieJson = loginInfo.toJson();
			// The JSON is URL-encoded because its quotes, commas and spaces are not allowed in a
			// raw cookie value.
			String code = URLEncoder.encode(accountCookieJson, "UTF-8");
			Cookie testC = new Cookie("hm_account", code);
			testC.setPath("/");
			testC.setMaxAge(60 * 60 * 24 * 7);
			response.addCookie(testC);

			/**
			 * BELRORIA_REGISTRAION COOKIE
			 */
			Cookie cookieRegId = new Cookie("belroria_registration", sub.getId());
			cookieRegId.setPath("/");
			cookieRegId.setMaxAge(SEC_IN_ONE_WEEK);
			response.addCookie(cookieRegId);

			BelroRiaLogger.logMessage("login", "info", "Auto login: "
					+ loginInfo);
		}
	}

	/**
	 * If necessary, create a new subscriber for PARTNER_NT or reuse account for
	 * PARTNER_NT if already exists
	 * 
	 * @param hmreg
	 * @param key
	 * @param timeZoneCode
	 * @param type
	 * @return id (null if 'hmreg' not PARTNER_NT)
	 * @throws Exception
	 */
	private String createOrReuseTrialId(String hmreg, String key,
			String timeZoneCode, String type) throws Exception {
		// Only hmreg "nt" is handled. The account id is "nt_" + key, for example key 123 gives
		// "nt_123", and that id is returned whether the account was reused or newly created.
		if (hmreg != null && hmreg.equalsIgnoreCase("nt")) // nt == nettrekker
		{
			// Check for nettrekker trial guy
			HmDemoOwner owner = new HmDemoOwner("Nettreker", "nt");
									
			// This is the default plan; it is replaced by the _60 plan when type=247 is requested.
			PurchasePlan ntPlan = new PurchasePlan("TYPE_NETTREKKER");
			
			if (key == null || key.length() == 0)
				throw new BelroRiaExceptionReturnToReferrer(
						"Nettrekker key is null, security exception");

			String demoId = owner.getKey_prefix() + "_" + key;
			
			// Retry nettrekker users if doesn't exist or expired
			try {
				// An unknown id surfaces as BelroRiaExceptionUserUnknown, which is handled in the
				// catch below by creating the account.
				BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber(demoId);
				String curTzc = sub.getTimeZoneCode();
				// A blank stored time zone is normalised to null, so it counts as having no time
				// zone.
				if (curTzc != null && curTzc.length() == 0)
					curTzc = null;

				// For type 247, an account that still has a time zone is reset, given both
				// services on the _60 plan and has its time zone cleared. An account already
				// without one is left alone.
				if (type != null && type.equals("247")) {
					// If on timezone move to 60, or if on 60 do nothing
					if (curTzc != null) {
						
						ntPlan = new PurchasePlan("TYPE_NETTREKKER_60");
						
						sub.resetAccount();
						sub.addService(BelroRiaSubscriberServiceFactory
								.create("solution"), ntPlan);
						sub.addService(BelroRiaSubscriberServiceFactory
								.create("video_school"), ntPlan);
						sub.setTimeZoneCode(null);
						sub.saveChanges();
						String msg = "nettrekker account converted to 247 with type=247  (PO on the way)";
						sub.addComment(msg);
					}
				} else {
					// If 60 move to timezone, or if on timzone do nothing
					if (timeZoneCode != null && curTzc != null
							&& curTzc.trim().equalsIgnoreCase("YY")) {
						// Otherwise only an account on the placeholder zone "YY" takes the
						// supplied time zone; a real stored zone is never overwritten.
						sub.setTimeZoneCode(timeZoneCode);
						String msg = "nettrekker updated non timezone with one specified as param";
						sub.addComment(msg);
						sub.saveChanges();
						BelroRiaLogger.logMessage("login", msg, sub.getId());
					}
				}

				BelroRiaSubscriberService service = sub
						.getService("solution");
				// A missing or expired solution service re-adds both services on ntPlan and sets
				// the zone back to "YY". ntPlan is the _60 plan only if the 247 conversion above
				// ran.
				if (service == null || service.isExpired()) {
					// Expired: restore the standard nt services
					BelroRiaSubscriberService solService = BelroRiaSubscriberServiceFactory.create("solution");
					sub.addService(solService,ntPlan);
					
					BelroRiaSubscriberService vidService = BelroRiaSubscriberServiceFactory.create("video_school");
					sub.addService(vidService,ntPlan);					
					
					sub.setTimeZoneCode("YY");					
					sub.saveChanges();
					String msg = "nettrekker paid account expired, reverted to normal nt account";
					sub.addComment(msg);
					BelroRiaLogger.logMessage("login", msg, sub.getId());
				}
			} catch (BelroRiaExceptionUserUnknown huu) {
				// Create it
				BelroRiaSubscriber sub = BelroRiaSubscriberManager.createBasicAccount(demoId
						, "netTrekker School: " + key
						, "ST",
						"admin@tutorsite.example"
						, ntPlan.getDescription()
						, ntPlan.getExpiration());

				// The new account takes its description and expiration from the default plan even
				// for type 247. That type then switches the service plan to _60 and uses no time
				// zone, while a blank zone otherwise becomes "YY".
				if (type != null && type.equals("247")) {
					ntPlan = new PurchasePlan("TYPE_NETTREKKER_60");
					
					timeZoneCode = null;
					sub.addComment("nettrekker 247 account create by requested type=247 PO on the way");
				} else {
					if (timeZoneCode == null || timeZoneCode.length() == 0) {
						timeZoneCode = "YY";
					}
				}

				// The time zone is saved before the services are added.
				sub.setTimeZoneCode(timeZoneCode);
				sub.saveChanges();

				BelroRiaSubscriberService solService = BelroRiaSubscriberServiceFactory.create("solution");
				sub.addService(solService,ntPlan);
				
				BelroRiaSubscriberService vidService = BelroRiaSubscriberServiceFactory.create("video_school");
				sub.addService(vidService,ntPlan);
			}

			return demoId;
		}
		return null;
	}

	/**
	 * Writes a login link for each of the three fixed ids combined with each legacy path: 3 × 9 =
	 * 27 links, with a blank line after each id's group.
	 */
	private void printEncartaInfo(PrintWriter pw) throws Exception {
		String[] encartaIds = { "encartaOnline", "encartaAcademic",
				"encartaCd" };

		pw.append("<html><body>\n");

		for (int x = 0; x < encartaIds.length; x++) {
			for (int i = 0; i < __legacyMap.length; i++) {
				String sout = "/login?hmid=" + encartaIds[x] + "&content="
						+ __legacyMap[i][0];
				pw.write("<a href='" + sout + "'>" + sout + "</a><br/>");
			}
			pw.write("<br/>");
		}

		pw.append("</body></html>\n");
	}

	/** Determine if current login info is not longer valid
	 * 
	 * @param request
	 * @return true if the stored login info is stale
	 * @throws Exception
	 */

	private boolean checkLoginInfoNeedsRefreshing(HttpServletRequest request)
				throws Exception {
		// Compares the login info stored in the request's cookie with info rebuilt from the
		// current subscriber record. The result is stale when the two differ, and also when there
		// is no login info at all. The result is logged, and exceptions are printed and rethrown.
		try {
			BelroRiaSubscriberLoginInfo subCur = Registration.getLoginInfo(request);
			
			boolean isStale = true;
			if(subCur != null) {
				BelroRiaSubscriberLoginInfo subNew = BelroRiaSubscriberLoginInfo.createFrom(BelroRiaSubscriberManager.findSubscriber(subCur.getAccessCode()));			
				isStale = !subCur.equals(subNew);
				System.out.println("old: " + subCur + ", new: " + subNew);
			}
			BelroRiaLogger.logMessage("login", (subCur!=null?subCur.getAccessCode():"not logged in") + " stale check: " + "", ""+isStale);
			return isStale;
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * This lock object is shared by all login requests for the synchronized block in service.
	 */
	static String hold = "";

	private static boolean isLocalPath(String path) {
		return path.startsWith("/") && !path.startsWith("//")
				&& !path.startsWith("/\\");
	}

}

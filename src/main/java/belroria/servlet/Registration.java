package belroria.servlet;

import belroria.BelroRiaUtilities;
import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberLoginInfo;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.subscriber.BelroRiaSubscriberSignupInfo;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registration helpers: the login info the browser holds (hm_account cookie, set by Login), and
 * the subscriber a purchase is made for.
 */
public class Registration {
	private static final Logger logger = LoggerFactory.getLogger(Registration.class);

	private Registration() {
	}

	/**
	 * The login info of the hm_account cookie, or null if the request has none
	 */
	public static BelroRiaSubscriberLoginInfo getLoginInfo(HttpServletRequest request) throws Exception {
		String code = BelroRiaUtilities.getCookie(request.getCookies(), "hm_account");
		if (code == null || code.length() == 0)
			return null;
		String json = URLDecoder.decode(code, "UTF-8");
		return BelroRiaSubscriberLoginInfo.createFromJson(json);
	}

	/**
	 * The subscriber a purchase is for: the logged in one (loginInfo), else a new personal (PS)
	 * account for the buyer. The signup info goes with it.
	 */
	public static BelroRiaSubscriber setupPurchase(BelroRiaSubscriberLoginInfo loginInfo, String email, String firstName,
			String lastName, String cardholderZip, String hearAbout, String storeCode, String typeSchool,
			BelroRiaSubscriberSignupInfo signupInfo) throws Exception {
		BelroRiaSubscriber sub;
		if (loginInfo != null && loginInfo.getAccessCode() != null) {
			sub = BelroRiaSubscriberManager.findSubscriber(loginInfo.getAccessCode());
			logger.info("Purchase for existing subscriber: " + sub.getId());
		} else {
			String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
			sub = BelroRiaSubscriberManager.newSubscriber("PS", name, email, name, email, cardholderZip, hearAbout,
					storeCode, "", typeSchool, "P");
			logger.info("Purchase for new subscriber: " + sub.getId());
		}
		sub.setSignupInfo(signupInfo);
		return sub;
	}
}

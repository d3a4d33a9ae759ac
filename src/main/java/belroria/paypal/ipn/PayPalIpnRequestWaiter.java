/*
 * Holds every detail of a pending signup purchase under a request key and replays them into
 * registration when processRequest runs. Construction only stores the values, and all the work
 * waits until a caller invokes processRequest.
 */
package belroria.paypal.ipn;

import belroria.servlet.Registration;
import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberLoginInfo;
import belroria.subscriber.BelroRiaSubscriberSignupInfo;
import belroria.subscriber.PurchasePlan;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayPalIpnRequestWaiter {
	BelroRiaSubscriberLoginInfo loginInfo;
	String email;
	String firstName;
	String lastName;
	String cardholder_zip;
	String hear_about;
	String store_code;
	String type_school;
	List<PurchasePlan> plans;
	BelroRiaSubscriberSignupInfo signupInfo;
	String requestKey;
	
	Logger _logger = LoggerFactory.getLogger(getClass());
	
	public PayPalIpnRequestWaiter(String requestKey, 
								  BelroRiaSubscriberLoginInfo loginInfo, 
								  String email, 
								  String firstName,
								  String lastName, 
								  String cardholder_zip, 
								  String hear_about, 
								  String store_code, 
								  String type_school, 
								  List<PurchasePlan> plans,
								  BelroRiaSubscriberSignupInfo signUpInfo) throws Exception {
		
		this.requestKey = requestKey;
		this.loginInfo = loginInfo;
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
		this.cardholder_zip = cardholder_zip;
		this.hear_about = hear_about;
		this.store_code = store_code;
		this.type_school = type_school;
		this.plans = plans;
		this.signupInfo = signUpInfo;
	}
	
	public void processRequest() {
		try {
			
			_logger.info("Processing PayPal IPN Request Key '" + requestKey + "'");
			
			BelroRiaSubscriber sub;
			// setupPurchase must run first because it returns the subscriber that the next three
			// calls act on. Plans are purchased before registration is marked complete, and the
			// comment records the key and the subscriber's timestamp.
			sub = Registration.setupPurchase(loginInfo,
                    email,
                    firstName,
                    lastName,
                    cardholder_zip,
                    hear_about,
                    store_code,
                    type_school,
                    signupInfo);
			
            sub.purchaseServices(plans);
            sub.registrationComplete(plans);
            sub.addComment("Purchase (PayPal IPN) complete: " + requestKey + ", " + sub.getTimeStamp());

		}
		catch(Exception e) {
			// Failures are logged at info level and swallowed, so the caller cannot tell success
			// from failure, and steps that already ran are left as they are.
			_logger.info("Error applying PayPal IPN request '" + requestKey + "'", e);
		}
	}
}

package paypal;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the PayPal billing service (the Website Payments Pro "DoDirectPayment" card charge).
 * The billing service is outside this project and is not rebuilt: this stand-in lets the project's
 * code run, and it answers every charge as DECLINED (unpaid). Only test code may install another
 * answerer through setAnswerer(..) to simulate an approved charge.
 */
public class PayPalDirectPaymentService {

	/** A card charge as the billing service receives it. */
	public static class Request {
		public String creditCardNumber;
		public String creditCardType;
		public String cvv2;
		public int expMonth;
		public int expYear;
		public String country;
		public String postalCode;
		public String state;
		public String street1;
		public String street2;
		public String city;
		public String firstName;
		public String lastName;
		public String invoiceId;
		public String ipAddress;
		public String orderTotal;
	}

	/** The billing service's answer. */
	public static class Response {
		public String ack;
		public String transactionId;
		public String cvv2Code;
		public String avsCode;
		public List<String> errors = new ArrayList<String>();

		public boolean isApproved() {
			return "Success".equalsIgnoreCase(ack) || "SuccessWithWarning".equalsIgnoreCase(ack);
		}
	}

	/** Decides the answer to a charge. */
	public interface Answerer {
		Response answer(Request request);
	}

	/** The stand-in's own answer: the charge is declined, nothing is paid. */
	static final Answerer DECLINE = new Answerer() {
		public Response answer(Request request) {
			Response r = new Response();
			r.ack = "Failure";
			r.errors.add("10555: This transaction was declined (billing stand-in; no payment is taken)");
			return r;
		}
	};

	private static Answerer __answerer = DECLINE;

	/** For tests only: install the answerer of charges (null restores the declining one). */
	public static synchronized void setAnswerer(Answerer answerer) {
		__answerer = answerer == null ? DECLINE : answerer;
	}

	public static synchronized Response doDirectPayment(Request request) {
		return __answerer.answer(request);
	}
}

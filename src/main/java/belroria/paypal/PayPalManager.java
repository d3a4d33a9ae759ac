/*
 * Sends one card charge through PayPal direct payment and reports the outcome. doDirectPayment
 * copies a BelroRiaPayment field by field into a PayPalDirectPaymentService request and makes the
 * call. It then wraps the response's approval, ack, CVV2 and AVS codes, transaction id and errors
 * into a PaymentResult keyed by the subscriber id. Callers share one lazily made instance until
 * flush drops it.
 */
package belroria.paypal;

import belroria.payment.BelroRiaPayment;
import belroria.payment.PaymentResult;

import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import paypal.PayPalDirectPaymentService;

/**
 * Charges a card through PayPal direct payment: PayPalDirectPaymentService makes the charge, and
 * its answer is turned into a PaymentResult.
 */
public class PayPalManager {
	/**
	 * Created under the class lock by getInstance and cleared by flush.
	 */
	private static PayPalManager __instance;

	public static synchronized PayPalManager getInstance() {
		if (__instance == null)
			__instance = new PayPalManager();
		return __instance;
	}

	/** Drop the instance; the next getInstance starts a new one. */
	public static synchronized void flush() {
		__instance = null;
	}

	Logger _logger = LoggerFactory.getLogger(PayPalManager.class);

	private PayPalManager() {
	}

	public PaymentResult doDirectPayment(BelroRiaPayment payment) throws Exception {
		PayPalDirectPaymentService.Request req = new PayPalDirectPaymentService.Request();
		req.creditCardNumber = payment.getCcNum();
		req.creditCardType = payment.getCcType();
		req.cvv2 = payment.getCvv2();
		req.expMonth = payment.getExpMonth();
		req.expYear = payment.getExpYear();
		req.country = payment.getCountry();
		req.postalCode = payment.getZip();
		req.state = payment.getState();
		req.street1 = payment.getAddress1();
		req.street2 = payment.getAddress2();
		req.city = payment.getCity();
		req.firstName = payment.getFirstName();
		req.lastName = payment.getLastName();
		// The subscriber id goes to PayPal as the invoice id and also becomes the key of the
		// returned PaymentResult.
		req.invoiceId = payment.getSubscriberId();
		req.ipAddress = payment.getIpAddress();
		// The pattern "0.00" always gives two decimals: 12.5 becomes "12.50" and 7 becomes "7.00".
		req.orderTotal = new DecimalFormat("0.00").format(payment.getAmount());

		// String concatenation calls BelroRiaPayment.toString, so this line logs only the masked
		// card number.
		_logger.info("PayPal direct payment: " + payment);
		PayPalDirectPaymentService.Response resp = PayPalDirectPaymentService.doDirectPayment(req);

		PaymentResult result = new PaymentResult(payment.getSubscriberId(), resp.isApproved(), resp.ack,
				resp.cvv2Code, resp.avsCode, resp.transactionId);
		// All of the response's error messages are copied onto the result, in the order the
		// response lists them.
		for (String error : resp.errors) {
			result.addError(error);
		}
		_logger.info("PayPal direct payment result: " + result);
		return result;
	}
}

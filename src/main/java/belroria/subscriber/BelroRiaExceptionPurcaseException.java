package belroria.subscriber;

import belroria.BelroRiaException;
import belroria.payment.PaymentResult;

/**
 * A purchase was not completed. When the payment service answered, its result is kept.
 */
public class BelroRiaExceptionPurcaseException extends BelroRiaException {
	PaymentResult _result;

	public BelroRiaExceptionPurcaseException(String message) {
		super(message);
	}

	public BelroRiaExceptionPurcaseException(PaymentResult result) {
		super("Purchase was not approved: " + result);
		_result = result;
	}

	public PaymentResult getResult() {
		return _result;
	}
}

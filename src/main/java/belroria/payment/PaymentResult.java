package belroria.payment;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a payment call. The two-argument constructor sets only the id, the success flag and
 * an empty order number, and leaves the other codes null.
 */
public class PaymentResult {
	String _result;
	boolean _success;
	String _cvv2;
	String _orderNum;
	String _code;
	String _avs;
	String _error;
	String _ackCode;
	String _subscriberId;
	List _errors = new ArrayList();
	
	public PaymentResult(String id, boolean success) {
		this._subscriberId = id;
		this._success = success;
		this._orderNum = "";
	}
	
	
	public PaymentResult(String subscriberId, boolean success, String ackCode, String cvv2Code, String avsCode, String transId) {
		this._subscriberId = subscriberId;
		this._success = success;
		this._ackCode = ackCode;
		this._cvv2 = cvv2Code;
		this._orderNum = transId;
		this._avs = avsCode;
	}

	@Override
	public String toString() {
		return
		 "id=" + _subscriberId + ", Ack=" + _ackCode + ", CVV2=" + _cvv2 + ", OrderNum=" + _orderNum + 
		 ", AVS=" + _avs + " error=" + getErrors();
	}

	public boolean successful() {
		return this._success;
	}
	
	/**
	 * Returns the same flag as successful().
	 */
	public boolean isSuccess() {
		return this._success;
	}

	/** Return any errors that occurred
	 */
	public String getErrors() {
		// Errors are joined with no separator; with no errors the result is an empty string.
		String error = "";
		for(int i=0;i<_errors.size();i++) {
			error += (String)_errors.get(i);
		}
		return error;
	}
	
	/** Get PayPal ack code
	 */
	public String getAckCode() {
		return _ackCode;
	}
	
	/** add an error to the errors List
	 */
	public void addError(String error) {
		_errors.add(error);
	}

	/** Get returned CVV2 code
	 */
	public String getCvv2Code() {
		return _cvv2;
	}

	/** Get the error code
	 */
	public String getCode() {
		return _code;
	}

	/** Get paypal AVS response code 
	 */
	public String getAVS() {
		return _avs;
	}

	/** Was this a duplicate transaction error
	 */
	public boolean isDuplicateTransaction() {
		return getErrors().toLowerCase().indexOf("duplicate") > -1;
	}
	
	/** Return the PayPal OrderNumber
	 */
	public String getOrderNumber() {
		return _orderNum;
	}
}

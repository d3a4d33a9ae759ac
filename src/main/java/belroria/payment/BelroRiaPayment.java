/*
 * Holds everything one card charge needs: the card, the holder's name and billing address, the
 * subscriber it is for, the caller's IP address and the amount. The constructor sets all sixteen
 * fields and only getters read them back, as no method here changes a payment once built. toString
 * is the form written to logs, and it shows the card number cut to its last four digits.
 */
package belroria.payment;

/**
 * One card payment: the card, the card holder's billing address, the subscriber it is for, the
 * caller's IP address and the amount in dollars.
 */
public class BelroRiaPayment {
	String _ccNum;
	String _ccType;
	String _cvv2;
	int _expMonth;
	int _expYear;
	String _country;
	String _zip;
	String _state;
	String _address1;
	String _address2;
	String _city;
	String _firstName;
	String _lastName;
	String _subscriberId;
	String _ipAddress;
	/**
	 * A double in dollars; PayPalManager turns it into a two-decimal string before sending it.
	 */
	double _amount;

	/**
	 * @param expMonth month 1-12
	 * @param expYear  four digit year
	 */
	public BelroRiaPayment(String ccNum, String ccType, String cvv2, int expMonth, int expYear,
			String country, String zip, String state, String address1, String address2, String city,
			String firstName, String lastName, String subscriberId, String ipAddress, double amount) {
		_ccNum = ccNum;
		_ccType = ccType;
		_cvv2 = cvv2;
		_expMonth = expMonth;
		_expYear = expYear;
		_country = country;
		_zip = zip;
		_state = state;
		_address1 = address1;
		_address2 = address2;
		_city = city;
		_firstName = firstName;
		_lastName = lastName;
		_subscriberId = subscriberId;
		_ipAddress = ipAddress;
		_amount = amount;
	}

	public String getCcNum() { return _ccNum; }
	public String getCcType() { return _ccType; }
	public String getCvv2() { return _cvv2; }
	public int getExpMonth() { return _expMonth; }
	public int getExpYear() { return _expYear; }
	public String getCountry() { return _country; }
	public String getZip() { return _zip; }
	public String getState() { return _state; }
	public String getAddress1() { return _address1; }
	public String getAddress2() { return _address2; }
	public String getCity() { return _city; }
	public String getFirstName() { return _firstName; }
	public String getLastName() { return _lastName; }
	public String getSubscriberId() { return _subscriberId; }
	public String getIpAddress() { return _ipAddress; }
	public double getAmount() { return _amount; }

	@Override
	public String toString() {
		// A null card number is treated as empty, so the length check below cannot throw.
		String num = _ccNum == null ? "" : _ccNum;
		// Example: "4111222233334444" gives "****4444"; a number of four characters or fewer, or a
		// null one, gives just "****".
		String masked = num.length() > 4 ? "****" + num.substring(num.length() - 4) : "****";
		return "subscriber=" + _subscriberId + ", amount=" + _amount + ", card=" + _ccType + " " + masked;
	}
}

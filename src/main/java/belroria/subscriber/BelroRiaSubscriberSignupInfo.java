/*
 * Holds the billing and card details given when a subscriber signs up or buys, all as plain text.
 * The constructor that takes a subscriber pre-fills the id, card email and billing zip from that
 * subscriber. The name, address and card fields are left for the caller to set one by one. The
 * no-argument constructor leaves every field null.
 */
package belroria.subscriber;

/**
 * The billing details a subscriber signed up (or buys) with: card holder, billing address and
 * card. Kept with the subscriber object only; card data is not stored.
 */
public class BelroRiaSubscriberSignupInfo {
	/**
	 * Every field is a String, including the card number, CCV and expiry month and year. No format
	 * or range is checked in this class.
	 */
	String subscriberId;
	String firstName;
	String lastName;
	String billingAddress;
	String billingCity;
	String billingState;
	String billingZip;
	String cardEmail;
	String cardType;
	String cardNumber;
	String cardCcv;
	String cardExpMonth;
	String cardExpYear;

	public BelroRiaSubscriberSignupInfo() {
	}

	public BelroRiaSubscriberSignupInfo(BelroRiaSubscriber sub) {
		subscriberId = sub.getId();
		// The card email defaults to the subscriber's own email, and the billing zip to the
		// subscriber's zip. Either can be overwritten later through its setter.
		cardEmail = sub.getEmail();
		billingZip = sub.getZip();
	}

	/**
	 * Each setter stores its value exactly as given. Null and empty values are accepted, and
	 * nothing is trimmed or validated.
	 */
	public String getSubscriberId() { return subscriberId; }
	public void setSubscriberId(String subscriberId) { this.subscriberId = subscriberId; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
	public String getBillingAddress() { return billingAddress; }
	public void setBillingAddress(String billingAddress) { this.billingAddress = billingAddress; }
	public String getBillingCity() { return billingCity; }
	public void setBillingCity(String billingCity) { this.billingCity = billingCity; }
	public String getBillingState() { return billingState; }
	public void setBillingState(String billingState) { this.billingState = billingState; }
	public String getBillingZip() { return billingZip; }
	public void setBillingZip(String billingZip) { this.billingZip = billingZip; }
	public String getCardEmail() { return cardEmail; }
	public void setCardEmail(String cardEmail) { this.cardEmail = cardEmail; }
	public String getCardType() { return cardType; }
	public void setCardType(String cardType) { this.cardType = cardType; }
	public String getCardNumber() { return cardNumber; }
	public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
	public String getCardCcv() { return cardCcv; }
	public void setCardCcv(String cardCcv) { this.cardCcv = cardCcv; }
	public String getCardExpMonth() { return cardExpMonth; }
	public void setCardExpMonth(String cardExpMonth) { this.cardExpMonth = cardExpMonth; }
	public String getCardExpYear() { return cardExpYear; }
	public void setCardExpYear(String cardExpYear) { this.cardExpYear = cardExpYear; }
}

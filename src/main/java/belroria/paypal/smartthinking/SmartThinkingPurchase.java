/*
 * Sells a tutoring account drawn from a pool of prebuilt credentials. makePurchase reserves a free
 * row in SMARTHINKING_SIGNUP and charges the card through PayPal's direct payment call. On success
 * it marks the row complete and emails the username and password to the buyer. The card details
 * are bundled into a BelroRiaPayment once, in the constructor, and reused by makePurchase.
 */
package belroria.paypal.smartthinking;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.payment.BelroRiaPayment;
import belroria.payment.PaymentResult;
import belroria.paypal.PayPalManager;
import belroria.subscriber.BelroRiaExceptionPurcaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.logger.SbLogger;
import sb.mail.SbMailManager;
import sb.util.SbUtilities;

public class SmartThinkingPurchase {
	BelroRiaPayment pay;
	String email;
	
	public SmartThinkingPurchase(
			String email,
			String ccNum,
			String ccType,
			String ccCvv2,
			int ccExpMonth,
			int ccExpYear,
			String country,
			String zip,
			String state,
			String address1,
			String address2,
			String city,
			String firstName,
			String lastName,
			String subscriberId,
			String ipAddress,
			String amountAsStr
			) {
		
		this.email = email;
		
		// Get payment details
		double amount = SbUtilities.getDouble(amountAsStr);
		pay = new BelroRiaPayment(
				ccNum,
				ccType,
				ccCvv2,
				ccExpMonth,
				ccExpYear,
				country,
				zip,
				state,
				address1,
				address2,
				city,
				firstName,
				lastName,
				subscriberId, // subscriber id 
				ipAddress,
				amount
		);
	}
	
	public UserPass makePurchase() throws Exception {

		// Get username and password to assign
		UserPass user = getNextFreeUserPass();
		
		Logger _logger = LoggerFactory.getLogger(getClass());
		_logger.info("Making Smarthinking Purchase");
		
		PaymentResult result = PayPalManager.getInstance().doDirectPayment(pay);

		boolean success = result.isSuccess();
		
		if(success) {
			
			finalizePurchase(user);
			// finalizePurchase runs before the email, so a database failure there ends the method
			// before the buyer receives credentials.
			sendSuccessEmail(user);
			
			return user;
		}
		else {
			throw new BelroRiaExceptionPurcaseException("Purchase of Smarthinking could not be completed");
		}
	}
	
	private void sendSuccessEmail(UserPass up) throws Exception {
		try {
			
			SbLogger.postMessage("Sending Smart Thinking success page '" + email + "'"); 
			
			String msg = _SUCCESS_MESSAGE;
			Hashtable ht = new Hashtable();		
			ht.put("id",Integer.toString(up.assignedId));
			ht.put("username",up.userName);
			ht.put("password",up.password);
			// The keys username and password fill the $$username$$ and $$password$$ placeholders
			// of the template.
			msg = SbUtilities.replaceTokens(msg, ht);
			
	        String asTo = email;
	        String cc = "admin@company.example";

	        SbMailManager.getInstance().sendMessage(
				_SUCCESS_SUBJECT, 
				msg, 
				asTo, 
				"registration@company.example", "text/plain", cc);

			
		}
		catch(Exception e) {
			// Mail errors are only logged, so a failed send does not undo or fail a purchase that
			// was already charged.
			SbLogger.postMessage(e);
		}
	}

	/**
	 * Synchronized on this instance, so it serializes only calls made through the same object. It
	 * picks the highest unassigned ST_ID. With no free rows, MAX yields one NULL row and getInt
	 * returns 0. The lookup of ST_ID 0 then fails with "Could not find specified username and
	 * password", unless a row with ST_ID 0 exists.
	 */
	private synchronized UserPass getNextFreeUserPass() throws Exception {
		Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
		
		Statement st = conn.createStatement();
		ResultSet rs = st.executeQuery("SELECT MAX(ST_ID) FROM SMARTHINKING_SIGNUP WHERE DATE_ASSIGNED IS NULL");
		if(rs.next() == false)
			throw new BelroRiaException("Could not find a username and password set");
		
		int id = rs.getInt(1);
		
		rs = st.executeQuery("SELECT username, password FROM SMARTHINKING_SIGNUP WHERE ST_ID = " + id);
		if(!rs.next())
			throw new BelroRiaException("Could not find specified username and password");
		
		UserPass up = new UserPass();
		up.userName = rs.getString(1);
		up.password = rs.getString(2);
		up.assignedId = id;
		
		
		PreparedStatement ps = conn.prepareStatement(
				"UPDATE SMARTHINKING_SIGNUP SET STATUS = 'assigned', " +
				"EMAIL_ASSIGNED = ?" +
				", DATE_ASSIGNED = now()" + 
				"WHERE ST_ID = " + id);
		ps.setString(1, this.email);
		// Exactly one row must change, and any other count is reported as an error.
		int cnt = ps.executeUpdate();
		
		if(cnt != 1) {
			throw new BelroRiaException("Could not mark record as assigned");
		}
		
		return up;
	}
	
	/** Mark assignment as complete - after payment has been successful
	 */
	private synchronized void finalizePurchase(UserPass up) throws Exception {
		Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
		Statement st = conn.createStatement();
		
		// Moves the reserved row from 'assigned' to 'complete'; this is called only after a
		// successful payment.
		int cnt = st.executeUpdate("UPDATE SMARTHINKING_SIGNUP SET STATUS = 'complete' WHERE ST_ID = " + up.assignedId);
		
		if(cnt != 1)
			throw new BelroRiaException("Could not mark record as assigned");
	}
	
	/**
	 * Credentials handed back to the caller. assignedId is the ST_ID of the reserved row and also
	 * fills the id token of the email.
	 */
	public class UserPass {
		public String userName;
		public String password;
		public int assignedId;
	}
	
	String _SUCCESS_SUBJECT = "Your Smarthinking Password for Tutoring";
	String _SUCCESS_MESSAGE =
"Thank you for your purchase of live math tutoring from Smarthinking.com." +
"\n\n" +
"You will receive up to 10 hours of math tutoring or two months of access, " +
"whichever expires first." +
"\n\n" +
"To access live tutoring, go to www.smarthinking.com and enter $$username$$ " +
"as the username and $$password$$ as the password. You will be asked to " +
"choose an alternate username and password that is more convenient." +
"\n\n" +
"If you have any questions about this service, please email info@smarthinking.com." +
"\n\n" +
"Thank you and good luck with your math!" +
"\n\n" +
"The Team From Example Tutoring, Inc." +
"\n" + 
"www.tutoring.example"
;		

	
}

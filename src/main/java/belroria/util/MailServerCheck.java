/*
 * Runs a round-trip mail check through one lazily created shared instance whose fields carry state
 * between calls. checkGMailToLocalhost alternates between two states. In the RECV state it sends a
 * test mail with a time-stamped subject and moves to SEND only when the send reports success. In
 * the SEND state it just returns to RECV.
 */
package belroria.util;

/** Provide singleton to check mail servers
 * 
 *
 */

public class MailServerCheck {

	private static MailServerCheck mscInstance;

	private static final String SEND = "SEND";

	private static final String RECV = "RECV";

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized MailServerCheck getInstance() {
		if (mscInstance == null) {
			mscInstance = new MailServerCheck();
		}
		return mscInstance;
	}

	/**
	 * Starts as RECV, so the first check sends mail.
	 */
	private String gmailToLocalhostSendRecv = RECV;

	private String gmailToLocalhostSubject = null;

	private String localhostToGmailSendRecv = null;
	
	private String localhostToGmailSubject = null;

	public boolean checkGMailToLocalhost(StringBuilder sb) {
		boolean rval = true;
		if (RECV.equals(gmailToLocalhostSendRecv)) {
			// The subject is RECV - followed by the current epoch milliseconds, so each sent mail
			// can be told apart.
			this.gmailToLocalhostSubject = String.format("RECV - %d", System
					.currentTimeMillis());
			String gmailStatus = GoogleMailClient.sendMail(
					"helpdesk@company.example", "helpdesk.test@mailcheck.example",
					"mail server receive test", gmailToLocalhostSubject, true);
			// Any other status returns false and keeps the RECV state, so the next call sends
			// again.
			rval = gmailStatus.equalsIgnoreCase("mail sent ok");
			if (rval) {
				this.gmailToLocalhostSendRecv = SEND;
			}
		} else {
			this.gmailToLocalhostSendRecv = RECV;
		}
		
		return rval;
	}
	
	public boolean checkLocalhostToGMail(StringBuilder sb) {
		boolean rval = true;
				
		return rval;
	}
}

/*
 * Sends plain-text mail through an SMTP server on localhost, one message per recipient, and counts
 * successes and failures. sendMail sends a single message and reports failure by returning the
 * exception text instead of throwing. sendBulkEmail loops on the caller's thread, while
 * sendBulkEmailTemplate starts a background thread that also records each result through the
 * EmailResultsDao, can be polled with the getters and is halted with setStop. Before the
 * no-argument run, call prepareSendBulkEmailTemplate to fill the msg fields and templateId, and
 * setEmailResultsDao.
 */
package belroria.util.mail;

import belroria.BelroRiaException;
import belroria.util.mail.dao.EmailResultsDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkEmailSender {

	static private Properties props = new Properties();
	/**
	 * Volatile so a thread polling the getters sees values written by the background sender
	 * thread.
	 */
	private volatile int okCount;
	private volatile int errCount;
	private volatile int totalCount;
	private volatile boolean done;
	private volatile boolean stop;
	private List<String> failedEmailList;
	
	private List<String> msgRecipientsTo;
	private String msgTemplate;
	private String msgSubject;
	private String msgFrom;
	private boolean msgDebug;
	private String templateId;
	private EmailResultsDao dao;
	
	private static final String EXCEPTION_FORMAT = "Exception saving email result: recipient: %s, template ID: %s, OK: %d";
	
	private Logger logger = LoggerFactory.getLogger(BulkEmailSender.class);
	
	static {
		props.put("mail.smtp.host", "localhost");
	}

	public BulkEmailSender() {
		failedEmailList = Collections.synchronizedList(new ArrayList<String>());
		// Registers content handlers for common MIME types on the Activation Framework's global
		// default map so the text/plain body can be written; this runs on every construction and
		// affects the whole JVM.
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
		mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
		CommandMap.setDefaultCommandMap(mc);
	}
	
	/**
	 * Returns null once Transport.send completes, or the MessagingException's message if building
	 * or sending failed; the failure is logged, not thrown.
	 */
	public String sendMail(String recipientTo,
			String from, String body, String subject, boolean debug) {
		
		Session session = Session.getInstance(props, null);
		session.setDebug(debug);		

		try {
			// create a message
			Message msg = new MimeMessage(session);

			msg.setFrom(new InternetAddress(from));
			InternetAddress[] address = { new InternetAddress(recipientTo) };
			msg.setRecipients(Message.RecipientType.TO, address);
			msg.setSubject(subject);
			msg.setSentDate(new Date());
			msg.setContent(body, "text/plain");
			Transport.send(msg);
		} catch (MessagingException mex) {
			logger.info( String.format( "Error sending email to: %s", recipientTo), mex );
			return mex.getMessage();
		}

		return null;
	}
	
	/**
	 * Runs on the caller's thread and adds to the counters without resetting them or setting
	 * totalCount and done.
	 */
	public void sendBulkEmail(List<String> recipientsTo, String from, String body, String subject, boolean debug) {
		for( String recipientTo: recipientsTo ) {
			String errMsg = sendMail( recipientTo, from, body, subject, debug);
			if ( errMsg == null ) {
				okCount++;
			}
			else {
				errCount++;
				failedEmailList.add(recipientTo);
			}
		}
	}
	
	public void sendBulkEmailTemplate(final List<String> recipientsTo,  
			final String from, final String template, final String subject, final boolean debug) throws Exception {

		// The two counters and a stop are reset; failedEmailList keeps entries from earlier runs.
		okCount = errCount = 0;
		totalCount = recipientsTo.size();
		done = false;
		stop = false;
		try {
			// This method returns right after start, so callers see progress only through the
			// getters; only errors creating or starting the thread reach the catch below.
			Thread t = new Thread(new Runnable() {
				public void run() {
					done = false;
					for( String recipientTo: recipientsTo ) {
						// Checked before each recipient, so a send in progress finishes, and done
						// still becomes true after the break.
						if ( stop ) {
							break;
						}
						String errMsg = sendMail( recipientTo, from, template, subject, debug);
						// For example, three recipients with the second failing give okCount 2,
						// errCount 1 and that address added to failedEmailList.
						int okVal = ( errMsg != null) ? 0 : 1;
						
						// write a record to the database
						try {
							dao.create( templateId, recipientTo, okVal, errMsg);
						}
						catch ( Exception e ) {
							logger.error( String.format( EXCEPTION_FORMAT, recipientTo, templateId, okVal), e );
						}
						
						if ( okVal > 0) {
							okCount++;
						}
						else {
							errCount++;
							failedEmailList.add(recipientTo);
						}
					}
					done = true;
				}
			});
			
			t.start();
		}
		catch( Exception e ) {
			throw new BelroRiaException( e,  "Error sending bulk email template");
		}
	}
	
	/**
	 * Uses the values stored by prepareSendBulkEmailTemplate.
	 */
	public void sendBulkEmailTemplate() throws Exception {
		sendBulkEmailTemplate( msgRecipientsTo, msgFrom, msgTemplate, msgSubject, msgDebug);
	}
	
	public void prepareSendBulkEmailTemplate(List<String> recipientsTo,  
			String from, String templateId, String template, String subject, boolean debug) throws Exception {
		
		msgRecipientsTo = recipientsTo;
		msgFrom         = from; 
		msgTemplate     = template;
		msgSubject      = subject; 
		msgDebug        = debug;
		
		this.templateId = templateId;
		
	}

	public int getOkCount() {
		return okCount;
	}

	public int getErrCount() {
		return errCount;
	}
	
	public int getTotalCount() {
		return totalCount;
	}

	public boolean isDone() {
		return done;
	}

	public void setStop( boolean val ) {
		this.stop = val;
	}
	
	public void setEmailResultsDao( EmailResultsDao dao ) {
		this.dao = dao;
	}
	
	public List<String> getFailedEmailList() {
		return this.failedEmailList;
	}
	
}

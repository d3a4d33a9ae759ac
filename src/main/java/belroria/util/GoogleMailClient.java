package belroria.util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.LoggerFactory;

import sb.util.SbOptions;

/**
 * Sends test mails through the outgoing mail server of the mail-check account, named by the
 * framework settings mail.smtp.host and mail.smtp.port (sb.properties).
 */
public class GoogleMailClient {

    /** The answer of a successful send. */
    public static final String MAIL_SENT_OK = "mail sent ok";

    /**
     * Sends one plain-text mail.
     *
     * @return "mail sent ok", or the error's message when the mail could not be sent
     */
    public static String sendMail(String recipientTo, String from, String body, String subject,
            boolean debug) {
        try {
            Properties settings = SbOptions.getInstance().getSettings();
            Properties props = new Properties();
            props.put("mail.smtp.host", settings.getProperty("mail.smtp.host", "localhost"));
            props.put("mail.smtp.port", settings.getProperty("mail.smtp.port", "25"));
            Session session = Session.getInstance(props);
            session.setDebug(debug);

            Message msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(from));
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipientTo));
            msg.setSubject(subject);
            msg.setSentDate(new Date());
            msg.setText(body);
            Transport.send(msg);
            return MAIL_SENT_OK;
        } catch (Exception e) {
            LoggerFactory.getLogger(GoogleMailClient.class).warn("Error sending mail to: " + recipientTo, e);
            return "mail not sent: " + e.getMessage();
        }
    }
}

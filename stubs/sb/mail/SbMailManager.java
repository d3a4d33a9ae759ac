/* Stand-in for the maker's framework (sb.*), which no registry serves: a small working replacement written from this project's callers. */
package sb.mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import sb.util.SbException;
import sb.util.SbOptions;

/**
 * Sends mail through javax.mail to the SMTP server named by the framework settings
 * ({@code mail.smtp.host}, default localhost; {@code mail.smtp.port}, default 25). The default
 * sender is the setting {@code mail.from}. A "to" or "cc" string may hold several addresses
 * separated by commas. The content type defaults to text/html (the callers that give none send
 * HTML); UTF-8 is used as charset.
 */
public class SbMailManager {
	private static SbMailManager _instance;

	private SbMailManager() {
	}

	public static synchronized SbMailManager getInstance() {
		if (_instance == null)
			_instance = new SbMailManager();
		return _instance;
	}

	/** The default sender: setting mail.from, else &lt;user.name&gt;@localhost. */
	public String getFrom() {
		String from = setting("mail.from", null);
		if (from == null || from.trim().length() == 0)
			from = System.getProperty("user.name", "sb") + "@localhost";
		return from;
	}

	public void sendMessage(String sSubject, String sBody, String sTo, String sFrom) throws SbException {
		sendMessage(sSubject, sBody, new String[] { sTo }, sFrom, null, null);
	}

	public void sendMessage(String sSubject, String sBody, String sTo, String sFrom, String sContentType)
			throws SbException {
		sendMessage(sSubject, sBody, new String[] { sTo }, sFrom, sContentType, null);
	}

	public void sendMessage(String sSubject, String sBody, String sTo, String sFrom, String sContentType, String sCc)
			throws SbException {
		sendMessage(sSubject, sBody, new String[] { sTo }, sFrom, sContentType, sCc);
	}

	public void sendMessage(String sSubject, String sBody, String[] asTo, String sFrom) throws SbException {
		sendMessage(sSubject, sBody, asTo, sFrom, null, null);
	}

	public void sendMessage(String sSubject, String sBody, String[] asTo, String sFrom, String sContentType)
			throws SbException {
		sendMessage(sSubject, sBody, asTo, sFrom, sContentType, null);
	}

	/**
	 * Sends one message to all the addresses of asTo (cc to sCc when not empty). A null or empty
	 * sFrom uses {@link #getFrom()}.
	 */
	public void sendMessage(String sSubject, String sBody, String[] asTo, String sFrom, String sContentType,
			String sCc) throws SbException {
		try {
			StringBuilder to = new StringBuilder();
			for (int i = 0; asTo != null && i < asTo.length; i++) {
				if (asTo[i] == null || asTo[i].trim().length() == 0)
					continue;
				if (to.length() > 0)
					to.append(',');
				to.append(asTo[i].trim());
			}
			if (to.length() == 0)
				throw new SbException("No recipient for mail '" + sSubject + "'");

			Properties props = new Properties();
			props.put("mail.smtp.host", setting("mail.smtp.host", "localhost"));
			props.put("mail.smtp.port", setting("mail.smtp.port", "25"));
			Session session = Session.getInstance(props);

			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(sFrom == null || sFrom.trim().length() == 0 ? getFrom() : sFrom.trim()));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.toString()));
			if (sCc != null && sCc.trim().length() > 0)
				msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(sCc.trim()));
			msg.setSubject(sSubject == null ? "" : sSubject, "UTF-8");
			msg.setSentDate(new Date());

			String type = sContentType == null || sContentType.trim().length() == 0 ? "text/html" : sContentType.trim();
			if (type.toLowerCase().indexOf("charset") < 0)
				type += "; charset=UTF-8";
			msg.setContent(sBody == null ? "" : sBody, type);

			Transport.send(msg);
		} catch (SbException e) {
			throw e;
		} catch (Exception e) {
			throw new SbException(e, "Error sending mail '" + sSubject + "': " + e.getMessage());
		}
	}

	private static String setting(String sKey, String sDefault) {
		String value = SbOptions.getInstance().getSettings().getProperty(sKey);
		return value == null || value.trim().length() == 0 ? sDefault : value.trim();
	}
}

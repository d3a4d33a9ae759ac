/*
 * Checks that the log listener mails errors according to the filters in BelroRiaError.xml and
 * reads that file again after it changes. Mails go to a local test mail server, and mailed
 * collects and clears what arrived after each round of posts.
 */
package belroria;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import belroria.util.UtilTestData;

import sb.logger.SbLoggerEvent;

public class BelroRiaLogListenerTest {

	/** The mails that reached the local mail server (one copy a mailbox), once each, emptying it. */
	private static String mailed(GreenMail mail) throws Exception {
		// A LinkedHashSet keeps arrival order and drops duplicates, since the to and cc mailboxes
		// each receive a copy of one message.
		Set<String> mails = new LinkedHashSet<String>();
		for (MimeMessage m : mail.getReceivedMessages()) {
			// getHeader returns null when the header is absent, which is why a mail without cc
			// reads "cc null".
			mails.add(m.getSubject() + " to " + m.getHeader("To", ",") + " cc " + m.getHeader("Cc", ","));
		}
		mail.purgeEmailFromAllMailboxes();
		return mails.toString();
	}

	private static void post(BelroRiaLogListener listener, String message) {
		listener.handleMessageEvent(new SbLoggerEvent("error", message, new Exception(message)));
	}

	@Test
	public void filtersOfBelroRiaErrorXmlDecideWhatIsMailed() throws Exception {
		File filters = new File(TestSettings.home(), "BelroRiaError.xml");
		// Rules: connection reset is ignored, disk full is mailed and logged, timeout is only
		// logged; a message that matches no rule is mailed.
		TestSettings.write(filters, "<errors>"
				+ "<error filter='connection reset' action='ignore'/>"
				+ "<error filter='disk full' action='email_and_log'/>"
				+ "<error filter='timeout' action='log_only'/>"
				+ "<email address_to='admin@admin.test' address_cc='ops@ops.test'/></errors>");
		GreenMail mail = UtilTestData.mail();
		try {
			BelroRiaLogListener listener = new BelroRiaLogListener();
			post(listener, "read failed: Connection RESET by peer");
			post(listener, "timeout after 10s");
			post(listener, "the disk full again");
			post(listener, "something unknown");
			// "Connection RESET" matched the lower-case filter and was ignored, and the timeout
			// was only logged, so two mails remain.
			assertEquals("[Belroria error: the disk full again to admin@admin.test cc ops@ops.test,"
					+ " Belroria error: something unknown to admin@admin.test cc ops@ops.test]", mailed(mail));

			// a changed file is read again
			TestSettings.write(filters, "<errors><error filter='unknown' action='ignore'/><email address_to='admin@admin.test'/></errors>");
			// Changes the file's modification time before the listener is asked to reread it.
			filters.setLastModified(filters.lastModified() - 60000);
			listener.refreshFromFileIfNeeded();
			post(listener, "something unknown");
			post(listener, "timeout after 10s");
			// Now "unknown" is ignored and timeout matches no rule, so it is mailed, to the one
			// address with no cc.
			assertEquals("[Belroria error: timeout after 10s to admin@admin.test cc null]", mailed(mail));
		} finally {
			filters.delete();
			UtilTestData.restore();
		}
	}
}

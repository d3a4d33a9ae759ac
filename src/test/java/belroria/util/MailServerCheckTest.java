package belroria.util;

import static belroria.util.UtilTestData.mail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Test;

import sb.util.SbOptions;

/** The mail server check: every other call sends a test mail; a failed send is tried again next call. */
public class MailServerCheckTest {

	@AfterClass
	public static void restore() {
		UtilTestData.restore();
	}

	@Test
	public void aTestMailIsSentEveryOtherCallAndAgainAfterAFailure() throws Exception {
		GreenMail mail = mail();
		MailServerCheck check = MailServerCheck.getInstance();
		// the first sending call (the singleton may be half-way)
		check.checkGMailToLocalhost(new StringBuilder());
		if (mail.getReceivedMessages().length == 0)
			check.checkGMailToLocalhost(new StringBuilder());
		assertEquals(1, mail.getReceivedMessages().length);
		mail.purgeEmailFromAllMailboxes();

		assertTrue(check.checkGMailToLocalhost(new StringBuilder()));
		assertEquals(0, mail.getReceivedMessages().length);
		assertTrue(check.checkGMailToLocalhost(new StringBuilder()));
		assertEquals(1, mail.getReceivedMessages().length);
		assertTrue(mail.getReceivedMessages()[0].getSubject().startsWith("RECV - "));
		assertEquals("helpdesk@company.example", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());

		// no mail server: the check fails, and the next call sends again
		ServerSocket free = new ServerSocket(0);
		int closed = free.getLocalPort();
		free.close();
		check.checkGMailToLocalhost(new StringBuilder());
		SbOptions.getInstance().getSettings().setProperty("mail.smtp.port", "" + closed);
		assertFalse(check.checkGMailToLocalhost(new StringBuilder()));
		mail();
		assertTrue(check.checkGMailToLocalhost(new StringBuilder()));
		assertEquals(1, mail.getReceivedMessages().length);
	}
}

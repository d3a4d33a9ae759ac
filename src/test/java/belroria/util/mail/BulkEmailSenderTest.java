/*
 * Sends a template mailing to three recipients, one of them an invalid address, through
 * BulkEmailSender. The sending runs in the background, so the test polls until it is done. It then
 * checks the counts, the mails the local server received, and the rows in htc_send_email_results.
 * A second run after setStop(true) checks that the sender still sends.
 */
package belroria.util.mail;

import static belroria.util.UtilTestData.key;
import static belroria.util.UtilTestData.mail;
import static belroria.util.UtilTestData.mailsTo;
import static belroria.util.UtilTestData.sql;
import static belroria.util.UtilTestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import belroria.util.UtilTestData;
import belroria.util.mail.dao.HTCBulkEmailResultsDao;

import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A template mailing sent in the background through the local SMTP server, each result stored. */
public class BulkEmailSenderTest {

	@BeforeClass
	public static void settings() throws Exception {
		mail();
	}

	@AfterClass
	public static void restore() {
		UtilTestData.restore();
	}

	@Test
	public void eachRecipientIsMailedAndItsResultStored() throws Exception {
		// The template id is unique and doubles as the address prefix and the key for cleaning up
		// the result rows.
		String template = key("t14t");
		String t1 = template + "1@school.test", t2 = template + "2@school.test";
		try {
			BulkEmailSender sender = new BulkEmailSender();
			sender.setEmailResultsDao(new HTCBulkEmailResultsDao());
			// The arguments are the recipients, the sender address, the template id, the body, the
			// subject, and a false flag.
			sender.prepareSendBulkEmailTemplate(Arrays.asList(t1, "not an address", t2), "htc@localhost", template,
					"Your usage report is ready.", "Usage report", false);
			sender.sendBulkEmailTemplate();
			// Polls up to 300 times at 100 ms, about 30 seconds, before asserting isDone.
			for (int i = 0; i < 300 && !sender.isDone(); i++)
				Thread.sleep(100);

			assertTrue(sender.isDone());
			assertEquals(2, sender.getOkCount());
			assertEquals(1, sender.getErrCount());
			assertEquals(3, sender.getTotalCount());
			assertEquals(Collections.singletonList("not an address"), sender.getFailedEmailList());
			assertEquals("Usage report\nYour usage report is ready.", mailsTo(t1).get(0).trim());
			assertEquals(1, mailsTo(t2).size());
			assertEquals("1", value("select sent_ok from htc_send_email_results where template_id = ? and teacher_email = ?", template, t1));
			assertNull(value("select err_msg from htc_send_email_results where template_id = ? and teacher_email = ?", template, t1));
			assertEquals("0", value("select sent_ok from htc_send_email_results where template_id = ? and teacher_email = 'not an address'", template));
			// The stored error text for the invalid address must mention the whitespace in it.
			assertTrue(value("select err_msg from htc_send_email_results where template_id = ? and teacher_email = 'not an address'", template)
					.contains("whitespace"));

			// a sender once stopped sends its next run
			sender.setStop(true);
			sender.prepareSendBulkEmailTemplate(Arrays.asList(t1), "htc@localhost", template, "Again.", "Usage report", false);
			sender.sendBulkEmailTemplate();
			for (int i = 0; i < 300 && !sender.isDone(); i++)
				Thread.sleep(100);
			// Counts start again for each run: one recipient, one success.
			assertEquals(1, sender.getOkCount());
		} finally {
			sql("delete from htc_send_email_results where template_id = ?", template);
		}
	}
}

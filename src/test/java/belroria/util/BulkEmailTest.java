/*
 * Tests bulk email campaigns end to end. Each test puts recipients in the database and runs a
 * campaign's sendEmails. It then reads the mails the local SMTP server received through mailsTo,
 * and the per-address rows of EMAIL_CAMPAIGN_ADDRESSES through value. The class set-up starts that
 * server and points the mail settings at it, and the tear-down gives the settings back. Each test
 * makes its addresses unique with key and deletes its rows in finally, so leftover rows and mails
 * from other runs cannot change its counts.
 */
package belroria.util;

import static belroria.util.UtilTestData.key;
import static belroria.util.UtilTestData.mail;
import static belroria.util.UtilTestData.mailsTo;
import static belroria.util.UtilTestData.sql;
import static belroria.util.UtilTestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Mailings: made by BulkEmailCreator and BulkEmailCampaign, sent by BulkEmailCampaign (its main's calls). */
public class BulkEmailTest {

	@BeforeClass
	public static void settings() throws Exception {
		// Besides pointing the mail settings at the local server, mail() empties every mailbox
		// once for the class; later tests rely on unique addresses instead of a fresh purge.
		mail();
	}

	@AfterClass
	public static void restore() {
		UtilTestData.restore();
	}

	@Test
	public void theHtcMailingFillsEachTeachersTokensAndIsSentOnce() throws Exception {
		// A unique prefix makes both teacher addresses new, so mailsTo counts only the mails of
		// this run.
		String k = key("t14m");
		String ann = k + "a@school.test", bob = k + "b@school.test";
		sql("insert into htc_mail_junk(teacher_email, teacher_name, school_name) values(?,?,?),(?,?,?)", ann, "Ann Lee",
				"North High", bob, "Bob Ray", "South Middle");
		try {
			// The mailing is built from the htc_mail_junk rows, and the test expects each
			// teacher's name and school to land in that teacher's own mail text.
			BulkEmailCreator.createHTCMailing();
			new BulkEmailCampaign("htc_22_jan_09").sendEmails();

			List<String> mails = mailsTo(ann);
			assertEquals(1, mails.size());
			assertTrue(mails.get(0), mails.get(0).startsWith("News from BELRORIA.COM for North High\nDear Ann Lee,"));
			assertTrue(mailsTo(bob).get(0).contains("Your students at South Middle"));
			// value reads the first column with getString, so the sent flag comes back as the
			// string "1".
			assertEquals("1", value("select is_sent from EMAIL_CAMPAIGN_ADDRESSES where campaign = 'htc_22_jan_09' and address = ?", ann));

			// sent rows are not sent again
			new BulkEmailCampaign("htc_22_jan_09").sendEmails();
			// The count stays at 1 because the second run must skip every row already marked as
			// sent.
			assertEquals(1, mailsTo(ann).size());
		} finally {
			sql("delete from htc_mail_junk where teacher_email in (?,?)", ann, bob);
		}
	}

	@Test
	public void aFailedAddressKeepsItsErrorAndIsTriedAgain() throws Exception {
		// The campaign id is the key itself, so the finally block can remove the campaign and all
		// its address rows by that id.
		String cid = key("t14c");
		String good = cid + "@school.test";
		try {
			BulkEmailCampaign bec = BulkEmailCampaign.createBulkEmailCampaign(cid, "usage report", "Your usage", "Plain text");
			// With a null subject and body, the test expects the campaign's own subject and text,
			// "Your usage" and "Plain text".
			bec.addEntry(good, null, null);
			// "no address" contains a space, so its send fails; this row carries its own subject
			// and an HTML body.
			bec.addEntry("no address", "Own subject", "<html><b>own</b></html>");
			new BulkEmailCampaign(cid).sendEmails();

			assertEquals(1, mailsTo(good).size());
			assertEquals("Your usage\nPlain text", mailsTo(good).get(0).trim());
			assertEquals("0", value("select is_sent from EMAIL_CAMPAIGN_ADDRESSES where campaign = ? and address = 'no address'", cid));
			String message = value("select MESSAGE from EMAIL_CAMPAIGN_ADDRESSES where campaign = ? and address = 'no address'", cid);
			assertTrue(message, message.length() > 0);
			// value returns null when no row matches, so this asserts the good row has no
			// non-empty MESSAGE.
			assertNull(value("select MESSAGE from EMAIL_CAMPAIGN_ADDRESSES where campaign = ? and address = ? and MESSAGE <> ''", cid, good));

			// the next run takes up only the unsent row (its address mended)
			sql("update EMAIL_CAMPAIGN_ADDRESSES set address = ? where campaign = ? and address = 'no address'", "x" + good, cid);
			new BulkEmailCampaign(cid).sendEmails();
			// The good address still has one mail: its row was marked sent and is not taken up
			// again.
			assertEquals(1, mailsTo(good).size());
			List<String> html = mailsTo("x" + good);
			assertEquals(1, html.size());
			assertTrue(html.get(0), html.get(0).startsWith("Own subject\n<html><b>own</b></html>"));
		} finally {
			// Both tables are cleaned even when an assertion fails.
			sql("delete from EMAIL_CAMPAIGN where campaign = ?", cid);
			sql("delete from EMAIL_CAMPAIGN_ADDRESSES where campaign = ?", cid);
		}
	}
}

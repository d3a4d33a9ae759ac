/*
 * Fires the timer jobs once each with a new TimerEvent, as the scheduler does, against the local
 * database and the mail server started by mail(). The subscriber check builds members on both
 * sides of each warning threshold, runs the job twice and checks that only the ones below a
 * threshold get a mail, and only one. The stats job reads a tab-separated log from the etc folder
 * under the test home. It is expected to send one HTML table of solution counts per date and to
 * load every log line into HOTMATHLOG.
 */
package belroria.action;

import static belroria.util.UtilTestData.key;
import static belroria.util.UtilTestData.mail;
import static belroria.util.UtilTestData.mailsTo;
import static belroria.util.UtilTestData.sql;
import static belroria.util.UtilTestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import belroria.TestSettings;
import belroria.util.UtilTestData;

import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sb.timer.TimerEvent;

/** The timer jobs, fired as the scheduler fires them: one event on a new action. */
public class TimerJobsTest {
	/**
	 * The etc folder under the test home, holding the mail text the subscriber check uses and the
	 * log the stats job reads.
	 */
	static File etc;

	@BeforeClass
	public static void settings() throws Exception {
		etc = new File(TestSettings.home(), "etc");
		etc.mkdirs();
		// REPLACE_EXISTING lets a second run copy the text over the one left by an earlier run.
		Files.copy(new File("etc/expireSoon.txt").toPath(), new File(etc, "expireSoon.txt").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// The mail server is started before any job can send mail.
		mail();
	}

	@AfterClass
	public static void restore() {
		UtilTestData.restore();
	}

	/** A subscriber; a 0-month membership ends on MEMBERSTART, so its days left are the days to it */
	static String subscriber(String id, int months, int daysFromToday, int viewCount) throws Exception {
		// MEMBERSTART is today plus daysFromToday; with 0 months that date is also the end, so 6
		// gives 6 days left.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, daysFromToday);
		sql("insert into HOTMATHSUBSCRIBERS(USERID, EMAIL, MEMBERTYPE, VIEWCOUNT, MEMBERSTART) values(?,?,?,?,?)", id,
				id + "@example.test", months, viewCount, new java.sql.Date(start.getTimeInMillis()));
		return id + "@example.test";
	}

	@Test
	public void checkSubscribersWarnsBelowTheThresholdsOnlyOnce() throws Exception {
		String k = key("t14s");
		// The day threshold lies between 6 and 7: 6 days left is warned, while 7 days left and an
		// end today are not.
		String sixDays = subscriber(k + "d6", 0, 6, 0);
		String sevenDays = subscriber(k + "d7", 0, 7, 0);
		String expired = subscriber(k + "d0", 0, 0, 0);
		// With 1 month, 436 views leave 14, so the allowance is 450: 14 left is warned, 15 left is
		// not, and 450 views (none left) get no mail.
		String views14 = subscriber(k + "v14", 1, 0, 436);
		String views15 = subscriber(k + "v15", 1, 0, 435);
		String usedUp = subscriber(k + "v0", 1, 0, 450);
		String warned = subscriber(k + "w", 0, 3, 0);
		// A mail row with this subject dated now marks "w" as already warned, so the job skips it
		// even though it is 3 days from its end.
		sql("insert into HOTMATHSUBSCRIBERS_EMAILS(MEMBERKEY, SUBJECT, SEND_DATE) values(?,?,now())", k + "w",
				"Belroria Subscription:  expiring soon");
		try {
			new CheckSubscribers().handleEvent(new TimerEvent());

			List<String> mails = mailsTo(sixDays);
			assertEquals(1, mails.size());
			Calendar end = Calendar.getInstance();
			end.add(Calendar.DATE, 6);
			String text = mails.get(0);
			assertTrue(text, text.startsWith("Belroria Subscription:  expiring soon\n"));
			// The end date in the mail is today plus 6 days, written as "d MMM, yyyy"; a 0-month
			// member has 0 views left.
			assertTrue(text, text.contains("ends on " + new SimpleDateFormat("d MMM, yyyy").format(end.getTime())
					+ ", and you have 0 solution views left"));
			assertTrue(mailsTo(views14).get(0).contains("you have 14 solution views left"));
			for (String none : new String[] { sevenDays, expired, views15, usedUp, warned })
				assertEquals(none, 0, mailsTo(none).size());
			// The job logs each mail it sends in HOTMATHSUBSCRIBERS_EMAILS, and this row is what
			// holds back the second run.
			assertEquals("1", value("select count(*) from HOTMATHSUBSCRIBERS_EMAILS where MEMBERKEY = ?", k + "d6"));

			new CheckSubscribers().handleEvent(new TimerEvent());
			assertEquals(1, mailsTo(sixDays).size());
			assertEquals(1, mailsTo(views14).size());
		} finally {
			// The "like" pattern on the shared key deletes all seven members and their mail rows
			// at once.
			sql("delete from HOTMATHSUBSCRIBERS where USERID like ?", k + "%");
			sql("delete from HOTMATHSUBSCRIBERS_EMAILS where MEMBERKEY like ?", k + "%");
		}
	}

	@Test
	public void belroriaStatsMailsTheSolutionsPerDateOfTheLogOnceAsHtml() throws Exception {
		GreenMail server = mail();
		// Each line is type, problem, user and time, separated by tabs: three SOLUTION lines on
		// two dates and one login line.
		TestSettings.write(new File(etc, "belroria_log.txt"),
				"SOLUTION\tbook_1_1_Exercises_1_10\tann\t2024-3-5 10:11:12\n"
						+ "SOLUTION\tbook_1_1_Exercises_2_10\tbob\t2024-3-5 17:00:00\n"
						+ "L\tlogin\tann\t2024-3-5 09:00:00\n"
						+ "SOLUTION\tbook_1_1_Exercises_1_10\tcid\t2024-3-6 08:30:00\n");
		new BelroriaStats().handleEvent(new TimerEvent());

		List<String> mails = mailsTo("stats@mail.example");
		assertEquals(1, mails.size());
		assertTrue(server.getReceivedMessages()[0].isMimeType("text/html"));
		// Removing the whitespace around line breaks lets the HTML be matched as one line.
		String html = mails.get(0).replaceAll("\\s*\n\\s*", "");
		assertTrue(html, html.startsWith("HM Info<table"));
		// The rows run from the newest date down: 6 March has one solution, 5 March two; the login
		// line is not counted.
		assertTrue(html, html.contains("<tr><td>2024-03-06 00:00:00.0</td><td>1</td></tr><tr><td>2024-03-05 00:00:00.0</td><td>2</td></tr>"));
		// The count covers the whole table, so all four lines, the login line among them, are
		// expected to be loaded, and only if HOTMATHLOG had no rows before.
		assertEquals("4", value("select count(*) from HOTMATHLOG"));
	}
}

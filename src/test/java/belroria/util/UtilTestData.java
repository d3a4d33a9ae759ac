package belroria.util;

import belroria.TestSettings;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import sb.util.SbOptions;

/**
 * Shared set-up of the tests of action/, util/ and system/: unique keys, SQL on the local
 * database, and a local SMTP server (GreenMail) on 127.0.0.1:25, where util.mail.BulkEmailSender
 * sends (it names localhost and the default port); SbMailManager is pointed at it too while a test
 * class runs (restore() gives the mail settings back).
 */
public class UtilTestData {
	private static GreenMail __mail;
	private static String[] __saved;
	private static int __count;
	static final String[] KEYS = { "mail.smtp.host", "mail.smtp.port" };

	/** A key no other test run uses: prefix + base-36 time + counter */
	public static synchronized String key(String prefix) {
		return prefix + Long.toString(System.currentTimeMillis(), 36) + (__count++);
	}

	/** The started SMTP server, emptied, with the mail settings pointing at it */
	public static synchronized GreenMail mail() throws Exception {
		TestSettings.home();
		if (__mail == null) {
			__mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
			__mail.start();
		}
		if (__saved == null) {
			__saved = new String[4];
			for (int i = 0; i < 2; i++) {
				__saved[i] = System.getProperty(KEYS[i]);
				__saved[i + 2] = SbOptions.getInstance().getSettings().getProperty(KEYS[i]);
			}
		}
		String[] values = { "127.0.0.1", "25" };
		for (int i = 0; i < 2; i++) {
			System.setProperty(KEYS[i], values[i]);
			SbOptions.getInstance().getSettings().setProperty(KEYS[i], values[i]);
		}
		__mail.purgeEmailFromAllMailboxes();
		return __mail;
	}

	/** Gives back the mail settings mail() replaced */
	public static synchronized void restore() {
		if (__saved == null)
			return;
		for (int i = 0; i < 2; i++) {
			if (__saved[i] == null)
				System.clearProperty(KEYS[i]);
			else
				System.setProperty(KEYS[i], __saved[i]);
			if (__saved[i + 2] == null)
				SbOptions.getInstance().getSettings().remove(KEYS[i]);
			else
				SbOptions.getInstance().getSettings().setProperty(KEYS[i], __saved[i + 2]);
		}
		__saved = null;
	}

	/** The mails received for the address: "subject\nbody" each */
	public static List<String> mailsTo(String address) throws Exception {
		List<String> found = new ArrayList<String>();
		for (MimeMessage m : __mail.getReceivedMessages()) {
			for (Address a : m.getAllRecipients()) {
				if (a.toString().equalsIgnoreCase(address))
					found.add(m.getSubject() + "\n" + m.getContent());
			}
		}
		return found;
	}

	public static int sql(String sql, Object... params) throws Exception {
		return TestSettings.sql(sql, params);
	}

	/** The first column of the first row, or null */
	public static String value(String sql, Object... params) throws Exception {
		try (Connection conn = HMConnectionPool.getConnection()) {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}
}

package belroria.subscriber;

import belroria.TestSettings;

import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;

import belroria.util.HMConnectionPool;


/**
 * Shared set-up of the subscriber tests: the settings (with the services' .vm templates in the
 * test home), unique keys, SQL on the local database, and a local SMTP server (GreenMail).
 */
public class SubscriberTestData {

	/** Settings, and the services' templates where BelroRiaSubscriber reads them */
	public static synchronized File home() throws Exception {
		File home = TestSettings.home();
		File dir = new File(home, "src/java/belroria/subscriber");
		dir.mkdirs();
		for (String name : new String[] { "BelroRiaSubscriber_services_text.vm", "BelroRiaSubscriber_services_html.vm" }) {
			Files.copy(new File("src/java/belroria/subscriber", name).toPath(), new File(dir, name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		return home;
	}

	/** A key no other test run uses: prefix + base-36 time + counter */
	private static int __count;
	public static synchronized String key(String prefix) {
		return prefix + Long.toString(System.currentTimeMillis(), 36) + (__count++);
	}

	public static int sql(String sql, Object... params) throws Exception {
		Connection conn = HMConnectionPool.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		} finally {
			conn.close();
		}
	}

	/** A started local SMTP server that SbMailManager sends to (emptied on each call) */
	public static GreenMail mail() throws Exception {
		return belroria.util.UtilTestData.mail();
	}
}

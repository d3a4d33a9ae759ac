package belroria.subscriber;

import belroria.TestSettings;
import belroria.util.UtilTestData;

import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;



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
	public static String key(String prefix) {
		return UtilTestData.key(prefix);
	}

	public static int sql(String sql, Object... params) throws Exception {
		return UtilTestData.sql(sql, params);
	}

	/** A started local SMTP server that SbMailManager sends to (emptied on each call) */
	public static GreenMail mail() throws Exception {
		return UtilTestData.mail();
	}
}

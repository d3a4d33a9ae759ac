package belroria;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import sb.logger.SbLoggerEvent;

public class BelroRiaLogListenerTest {

	/** Records the messages that the listener would mail to the administrators. */
	static class Recording extends BelroRiaLogListener {
		final List<String> mailed = new ArrayList<String>();

		@Override
		public synchronized void sendAdminErrorMessage(String msg, Throwable th) {
			mailed.add(msg);
		}
	}

	private static void post(BelroRiaLogListener listener, String message) {
		listener.handleMessageEvent(new SbLoggerEvent("error", message, new Exception(message)));
	}

	@Test
	public void filtersOfBelroRiaErrorXmlDecideWhatIsMailed() throws Exception {
		File filters = new File(TestSettings.home(), "BelroRiaError.xml");
		TestSettings.write(filters, "<errors>"
				+ "<error filter='connection reset' action='ignore'/>"
				+ "<error filter='disk full' action='email_and_log'/>"
				+ "<error filter='timeout' action='log_only'/>"
				+ "<email address_to='admin@localhost' address_cc=''/></errors>");
		try {
			Recording listener = new Recording();
			post(listener, "read failed: Connection RESET by peer");
			post(listener, "timeout after 10s");
			post(listener, "the disk full again");
			post(listener, "something unknown");
			assertEquals("[the disk full again, something unknown]", listener.mailed.toString());

			// a changed file is read again
			TestSettings.write(filters, "<errors><error filter='unknown' action='ignore'/></errors>");
			filters.setLastModified(filters.lastModified() - 60000);
			listener.refreshFromFileIfNeeded();
			listener.mailed.clear();
			post(listener, "something unknown");
			post(listener, "timeout after 10s");
			assertEquals("[timeout after 10s]", listener.mailed.toString());
		} finally {
			filters.delete();
		}
	}
}

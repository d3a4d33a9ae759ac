/*
 * Receives logger events, writes them through the inherited verbose listener, and decides which
 * logged exceptions are mailed to administrators. readFilters loads error filters and mail
 * recipients from BelroRiaError.xml in the user's home directory. Once a read succeeds, a timer is
 * started that calls refreshFromFileIfNeeded, and that method reloads the file when its
 * modification time changes. For each event that carries a Throwable, handleMessageEvent finds the
 * first filter whose pattern matches the exception message. That filter's action runs. If no
 * filter matches, sendAdminErrorMessage mails every configured address.
 */
package belroria;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sb.logger.SbLogger;
import sb.logger.SbLoggerEvent;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.mail.SbMailManager;
import sb.util.SbFile;
import sb.util.SbTimed;
import sb.util.SbTimer;
import sb.xml.SbXMLDocument;
import sb.xml.SbXMLDocumentFactory;

class BelroRiaLogListener extends SbLoggerListenerImplVerbose {
	/**
	 * ErrorFilter entries in the order their error elements appear in the file. Because
	 * findFilterFor returns the first match, an earlier filter shadows later ones that match the
	 * same message.
	 */
	List filters = new ArrayList();
	/**
	 * Each entry is the address_to and address_cc attributes of one email element, joined by a
	 * colon. sendAdminErrorMessage splits them apart again.
	 */
	List addresses = new ArrayList();
	SbTimer watcher;
	String logFile;
	/**
	 * Modification time of the filter file at the last completed read. refreshFromFileIfNeeded
	 * compares the file's current time against it.
	 */
	long lastModified = 0;
	/**
	 * Set while sendAdminErrorMessage runs, so an unmatched error logged during sending is not
	 * mailed again.
	 */
	boolean currentlySendingMessge = false;

	public BelroRiaLogListener() {
		super(null);
		this.readFilters();
	}

	/**
	 * Both lists are cleared before the file is checked. If the file is missing, the listener ends
	 * up with no filters and no addresses, so unmatched errors are logged but mailed to nobody. If
	 * the file is missing at construction, the method returns before logFile or the watcher is
	 * set.
	 */
	private synchronized void readFilters() {
		try {
			File file;
			int i;
			NodeList nl;
			Element node;
			String filter, action, address_to, address_cc;

			this.filters.clear();
			this.addresses.clear();

			file = new File(System.getProperty("user.home"), "BelroRiaError.xml");
			if (!file.exists()) {
				SbLogger.postMessage("No error filters found " + "(BelroRiaErrors.xml does not exist");
				return;
			}

			this.logFile = file.getCanonicalPath();

			String xml = new SbFile(file).getFileContents().toString("\n");
			SbXMLDocument xmldoc = SbXMLDocumentFactory.create(xml);
			for (i = 0, nl = xmldoc.getElements("error"); i < nl.getLength(); i++) {
				node = (Element) nl.item(i);
				filter = node.getAttribute("filter");
				action = node.getAttribute("action");
				this.filters.add(new ErrorFilter(filter, action));
			}
			for (i = 0, nl = xmldoc.getElements("email"); i < nl.getLength(); i++) {
				node = (Element) nl.item(i);
				address_to = node.getAttribute("address_to");
				address_cc = node.getAttribute("address_cc");
				// For example, address_to "a@x" with address_cc "b@y" is stored as "a@x:b@y".
				// Missing attributes come back from DOM as empty strings, so the entry becomes
				// ":".
				this.addresses.add(address_to + ":" + address_cc);
			}

			this.logFile = file.getCanonicalPath();
			// Recorded only after both loops finish. If parsing throws, the old timestamp stays
			// and the next timer tick tries the read again.
			this.lastModified = file.lastModified();

			// re-reads the filter file once a minute if it has changed
			SbTimed timed = new SbTimed() {
				public void handleTimer(int iKey) {
					refreshFromFileIfNeeded();
				}
			};

			// Reloads call readFilters again, so the timer is created only on the first successful
			// read and reused afterwards.
			if (this.watcher == null) {
				SbLogger.postMessage("Starting watcher on error filters");
				this.watcher = new SbTimer(timed, 0, SbTimer.HT_MINUTE, true);
				this.watcher.start();
			}
		} catch (Exception e) {
			SbLogger.postMessage(e);
		}
	}

	public synchronized void refreshFromFileIfNeeded() {
		// File.lastModified returns 0 for a missing file. Deleting the file therefore counts as a
		// change, and readFilters then empties both lists.
		File file = new File(this.logFile);
		long lTimeNow = file.lastModified();
		if (lTimeNow != lastModified) {
			SbLogger.postMessage("Refreshing error filters from '" + this.logFile + "'");
			try {
				readFilters();
			} catch (Exception e) {
				SbLogger.postMessage(e);
			}
		}
	}

	/**
	 * Returns null for a null message, so exceptions without a message always take the admin-mail
	 * path.
	 */
	private synchronized ErrorFilter findFilterFor(String msg) {
		ErrorFilter ef;
		int i;

		if (msg != null) {
			for (i = 0; i < this.filters.size(); i++) {
				ef = (ErrorFilter) this.filters.get(i);
				if (ef.matches(msg))
					return ef;
			}
		}
		return null;
	}

	public void handleMessageEvent(SbLoggerEvent event) {

		String type = event.getType();
		// Status events are dropped before the superclass sees them, so they are neither written
		// nor filtered.
		if (type != null && type.equals("status"))
			return;

		// The event is written before any filter runs, so a filter's action can only add mail. It
		// cannot suppress logging.
		super.handleMessageEvent(event);

		Throwable th = event.getThrowable();
		if (th != null) {
			String msg;
			ErrorFilter filter;

			msg = th.getMessage();
			System.out.println("error-> " + msg);
			filter = this.findFilterFor(msg);

			if (filter != null) {
				filter.doAction(msg, th);
			} else {
				// Skips mail while another send is in progress, so a failure reported during
				// sending cannot start a chain of messages.
				if (!currentlySendingMessge) {
					sendAdminErrorMessage(msg, th);
				}
			}

		}
	}

	private void _logMessage(String msg, String type) {
		SbLogger.postMessage(msg, type);
	}

	private void _logMessage(String msg, String type, Throwable th) {
		SbLogger.postMessage(msg, type, th);
	}

	/**
	 * Sends one message per address entry, with the exception message as the subject suffix and
	 * the message plus exception text as the body. An exception from any send stops the remaining
	 * addresses. The finally block always clears the in-progress flag.
	 */
	public synchronized void sendAdminErrorMessage(String msg, Throwable th) {
		currentlySendingMessge = true;
		try {
			String body = msg + "\n\n" + getExceptionMessage(th);
			for (int i = 0; i < this.addresses.size(); i++) {
				// The limit of 2 splits only at the first colon: "a@x:b@y" gives to "a@x" and cc
				// "b@y".
				String[] address = ((String) this.addresses.get(i)).split(":", 2);
				SbMailManager.getInstance().sendMessage("Belroria error: " + msg, body, address[0], null, "text/plain", address[1]);
			}
		} catch (Exception e) {
			_logMessage("Error sending admin error message: " + e.getMessage(), "error");
		} finally {
			currentlySendingMessge = false;
		}
	}

	/**
	 * Builds the request URI and query string joined by "?" on one line, followed by each cookie
	 * as "name = value, ".
	 */
	private static String getRequestData(HttpServletRequest request) {
		String info;
		Cookie[] cookies = request.getCookies();

		info = request.getRequestURI() + "?" + request.getQueryString() + "\n";

		for (int i = 0; cookies != null && i < cookies.length; i++)
			info += cookies[i].getName() + " = " + cookies[i].getValue() + ", ";

		return info;
	}

	class ErrorFilter {
		private Pattern filter;
		private int action;

		private int LOG_ONLY = 0;
		private int IGNORE = 1;
		private int EMAIL_AND_LOG = 2;

		public ErrorFilter(String filter, String saction) {
			// The filter text is a regular expression wrapped in ".*". Because '.' does not match
			// line breaks, lookingAt only finds it on the message's first line. For example,
			// "timeout" matches "Read Timeout occurred" but not text that appears only on a later
			// line.
			this.filter = Pattern.compile(".*" + filter + ".*", Pattern.CASE_INSENSITIVE);
			if (saction.equals("ignore")) {
				this.action = IGNORE;
			} else if (saction.equals("log_only")) {
				this.action = LOG_ONLY;
			} else if (saction.equals("email_and_log")) {
				this.action = EMAIL_AND_LOG;
			} else {
				// Any action string other than the three known ones, including an empty attribute,
				// falls back to LOG_ONLY.
				this.action = LOG_ONLY;
			}
		}

		public boolean matches(String msg) {
			Matcher matcher = this.filter.matcher(msg);
			return matcher.lookingAt();
		}

		/**
		 * Only EMAIL_AND_LOG does anything here. IGNORE and LOG_ONLY rely on the logging already
		 * done in handleMessageEvent, and both only prevent the admin mail.
		 */
		public void doAction(String msg, Throwable th) {
			if (this.action == EMAIL_AND_LOG) {
				getExceptionMessage(th);
				sendAdminErrorMessage(msg, th);
			} else if (this.action == LOG_ONLY) {
			}
		}
	}
}

package belroria.util.linkcheck;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Crawls web pages from the URLs added to it. Each page of type text/html is parsed (HTMLParse);
 * every new link found on it (href, or src of an image or frame) is reported to the
 * ISpiderReportable, and followed when the reportable answers true and the link is on the same
 * host as the page. mailto: links are reported as email addresses, and pages that cannot be read
 * as URL errors.
 */
public class Spider {

	protected ISpiderReportable report;

	/** URLs waiting to be read, in the order found */
	protected List<URL> workloadWaiting = new ArrayList<URL>();

	/** URLs read */
	protected List<URL> workloadProcessed = new ArrayList<URL>();

	/** URLs that could not be read */
	protected List<URL> workloadError = new ArrayList<URL>();

	public Spider(ISpiderReportable report) {
		this.report = report;
	}

	/** Forgets all URLs */
	public void clear() {
		workloadWaiting.clear();
		workloadProcessed.clear();
		workloadError.clear();
	}

	/** Adds a URL to read, unless it is already known. */
	public void addURL(URL url) {
		if (isKnown(url))
			return;
		workloadWaiting.add(url);
	}

	protected boolean isKnown(URL url) {
		return workloadWaiting.contains(url) || workloadProcessed.contains(url)
				|| workloadError.contains(url);
	}

	/** Reads the waiting URLs, and those found on them, until none is left. */
	public void begin() {
		while (!workloadWaiting.isEmpty()) {
			processURL(workloadWaiting.remove(0));
		}
	}

	/** Reads one URL and, when it is an HTML page, handles its links. */
	public void processURL(URL url) {
		try {
			URLConnection connection = url.openConnection();
			String type = connection.getContentType();
			if (type != null && !type.toLowerCase().startsWith("text/html")) {
				// checked by the reportable already; nothing to parse
				workloadProcessed.add(url);
				connection.getInputStream().close();
				return;
			}
			String charset = "ISO-8859-1";
			int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
			if (i > -1)
				charset = type.substring(i + 8).replace("\"", "").split(";")[0].trim();
			InputStream is = connection.getInputStream();
			try {
				Reader r = new InputStreamReader(is, charset);
				new HTMLParse().getParser().parse(r, new Parser(url), true);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			workloadError.add(url);
			report.spiderURLError(url);
			return;
		}
		workloadProcessed.add(url);
	}

	/** Handles one link found on the page base. */
	protected void handleLink(URL base, String link) {
		if (link == null || link.trim().length() == 0)
			return;
		link = link.trim();
		if (link.toLowerCase().startsWith("mailto:")) {
			String email = link.substring(7);
			int q = email.indexOf('?');
			report.spiderFoundEMail(q > -1 ? email.substring(0, q) : email);
			return;
		}
		URL url;
		try {
			url = new URL(base, link);
			// the fragment names a place on the same page
			String s = url.toExternalForm();
			int f = s.indexOf('#');
			if (f > -1)
				url = new URL(s.substring(0, f));
		} catch (MalformedURLException e) {
			// a scheme the JDK has no handler for (javascript:, ...): not a page to check
			return;
		}
		if (isKnown(url))
			return;
		if (report.spiderFoundURL(base, url) && url.getHost().equalsIgnoreCase(base.getHost()))
			addURL(url);
	}

	/** Hands the links of one page to handleLink. */
	protected class Parser extends HTMLEditorKit.ParserCallback {
		protected URL base;

		public Parser(URL base) {
			this.base = base;
		}

		public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			handleTag(t, a);
		}

		public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			handleTag(t, a);
		}

		protected void handleTag(HTML.Tag t, MutableAttributeSet a) {
			Object href = a.getAttribute(HTML.Attribute.HREF);
			if (href == null && (t == HTML.Tag.IMG || t == HTML.Tag.FRAME))
				href = a.getAttribute(HTML.Attribute.SRC);
			if (href != null)
				handleLink(base, href.toString());
		}
	}
}

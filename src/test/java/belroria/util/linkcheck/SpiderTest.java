/*
 * Serves a five-page site and an image from a local HTTP server on a free port. It runs Spider
 * with a CheckBelroria subclass that records each URL found, each error and each email address.
 * The same server is reached by two host names, localhost and 127.0.0.1. This lets the test check
 * that links to the other name are checked but not followed.
 */
package belroria.util.linkcheck;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The link check of CheckBelroria on a small local site. */
public class SpiderTest {
	static HttpServer site;
	/**
	 * localhost is the crawl's own host; address is the same server under the other host name.
	 */
	static String localhost, address;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back on the next line.
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		int port = site.getAddress().getPort();
		localhost = "http://localhost:" + port + "/";
		address = "http://127.0.0.1:" + port + "/";
		final Map<String, String> pages = new HashMap<String, String>();
		pages.put("/index.html", "<html><body><a href=\"help/a.html\">A</a> <a href=\"help/a.html#top\">A</a>"
				+ " <a href=\"missing.html\">gone</a> <a href=\"mailto:support@site.test?subject=hi\">mail</a>"
				+ " <a href=\"" + address + "help/b.html\">B</a> <a href=\"http://localhost:1/x.html\">closed</a>"
				+ " <img src=\"logo.gif\"></body></html>");
		pages.put("/help/a.html", "<html><body><a href=\"../index.html\">home</a> <a href=\"c.html\">C</a></body></html>");
		pages.put("/help/b.html", "<html><body><a href=\"d.html\">D</a></body></html>");
		pages.put("/help/c.html", "<html><body>C</body></html>");
		pages.put("/help/d.html", "<html><body>D</body></html>");
		pages.put("/logo.gif", "GIF89a");
		// Unknown paths get a 404 with "not found". Paths ending in .gif are served as image/gif
		// and all others as text/html, with the body length sent in the header.
		site.createContext("/", ex -> {
			String page = pages.get(ex.getRequestURI().getPath());
			byte[] body = (page == null ? "not found" : page).getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", ex.getRequestURI().getPath().endsWith(".gif") ? "image/gif" : "text/html");
			ex.sendResponseHeaders(page == null ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		site.start();
	}

	@AfterClass
	public static void stop() {
		site.stop(0);
	}

	/**
	 * found passes each URL to the parent class so CheckBelroria still checks and counts it;
	 * errors and emails are only recorded.
	 */
	static class Recorder extends CheckBelroria {
		List<String> found = new ArrayList<String>(), errors = new ArrayList<String>(), emails = new ArrayList<String>();

		public boolean spiderFoundURL(URL base, URL url) {
			found.add(url.toString());
			return super.spiderFoundURL(base, url);
		}

		public void spiderURLError(URL url) {
			errors.add(url.toString());
		}

		public void spiderFoundEMail(String eMail) {
			emails.add(eMail);
		}
	}

	@Test
	public void everyLinkIsCheckedAndOnlyThoseOfTheSameHostAreFollowed() throws Exception {
		Recorder check = new Recorder();
		Spider spider = new Spider(check);
		spider.clear();
		spider.addURL(new URL(localhost + "index.html"));
		spider.begin();

		// b.html is on another host name: checked, but its link to d.html is never seen
		assertEquals(Arrays.asList(localhost + "help/a.html", localhost + "missing.html", address + "help/b.html",
				"http://localhost:1/x.html", localhost + "logo.gif", localhost + "help/c.html"), check.found);
		assertEquals(Arrays.asList(), check.errors);
		assertEquals(Arrays.asList("support@site.test"), check.emails);
		// The good links are a.html, b.html, logo.gif and c.html; the bad ones are missing.html (a
		// 404) and the closed port 1.
		assertEquals(4, check.goodLinksCount);
		assertEquals(2, check.badLinksCount);
	}
}

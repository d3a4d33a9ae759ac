/*
 * A command-line link checker. main seeds a Spider with a start URL (the first argument, or
 * TEST_URL) and with this object as its callback, runs it, then prints the bad and good totals.
 * For each link it finds, the Spider calls spiderFoundURL, which probes the link with checkLink
 * and updates the counters. Only working links on the same host as their page return true.
 */
package belroria.util.linkcheck;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Check that all belroria links work properly.
 * 
 */
public class CheckBelroria implements ISpiderReportable {
	static String TEST_URL = "http://site.example:8180/textbook/static/gc/section_1_1.html";

	public static void main(String[] args) {
		try {
			String urlToCheck = TEST_URL;
			if (args.length > 0) {
				urlToCheck = args[0];
			}
			CheckBelroria ch = new CheckBelroria();

			Spider spider = new Spider(ch);
			spider.clear();
			spider.addURL(new URL(urlToCheck));
			System.err.println("link checking: " + urlToCheck);
			spider.begin();
			System.err.println("link check complete: bad=" + ch.badLinksCount + ", good=" + ch.goodLinksCount);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	protected URL base;
	protected int badLinksCount=0;
	protected int goodLinksCount=0;
	
	public boolean spiderFoundURL(URL base, URL url){
        // A URL containing "javascript" anywhere is rejected without being probed or counted.
        if(url.toString().indexOf("javascript") > -1)
            return false;
		
		if(!checkLink(url)) {
			// A bad link is reported together with the page that contained it.
			System.err.println(url + "(on page " + base + ")\n");
			badLinksCount++;
			return false;
		} else {
			goodLinksCount++;
		}
		
		// Host names are compared case-insensitively, so links to other hosts are counted but
		// return false.
		if(!url.getHost().equalsIgnoreCase(base.getHost()))
			return false;
		else
			return true;
	}
	public void spiderURLError(URL url){
		System.err.println("ERROR: " + url);
	}
	public void spiderFoundEMail(String eMail){
	}

	/**
	 * A link is bad when opening or connecting throws IOException, or when an HTTP response status
	 * is 400 or above.
	 */
	protected boolean checkLink(URL url) {
		try {
			URLConnection connection = url.openConnection();
			try {
				connection.connect();
				if (connection instanceof HttpURLConnection) {
					// For example, status 404 makes the link bad, while 200 or 302 makes it good.
					// Non-HTTP connections pass once connect succeeds.
					return ((HttpURLConnection) connection).getResponseCode() < 400;
				}
				return true;
			} finally {
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				}
			}
		} catch (IOException e) {
			return false;
		}
	}

}

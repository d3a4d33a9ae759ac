/*
 * Runs BelroriaTracker.doGet against proxy request and response objects. It captures both the
 * messages the tracker logs and the text it writes back. ping attaches a temporary log4j appender
 * to the tracker's logger, feeds the name/value pairs as request parameters, and returns the body.
 * The test sends three pings into one shared list and compares the whole log at the end, so it
 * also checks the order of the messages and that the last ping logs nothing.
 */
package belroria.servlet;

import static org.junit.Assert.assertEquals;

import belroria.TestSettings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/** Tracking pings: logged, then answered OK. */
public class BelroriaTrackerTest {

	static String ping(List<String> log, final String... params) throws Exception {
		// The appender copies each rendered message into the caller's list. It needs no layout,
		// and close has nothing to release.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				log.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger logger = Logger.getLogger(BelroriaTracker.class);
		logger.addAppender(appender);
		StringWriter out = new StringWriter();
		final PrintWriter writer = new PrintWriter(out);
		try {
			HttpServletRequest request = TestSettings.proxy(HttpServletRequest.class, (p, m, a) -> {
				if (m.getName().equals("getRemoteAddr"))
					return "10.0.0.7";
				// The method-name check is part of the loop condition, so calls other than
				// getParameter skip the loop and get null. Names sit at even positions: with
				// ("id","s123"), getParameter("id") returns "s123" and any other name returns
				// null.
				for (int i = 0; m.getName().equals("getParameter") && i < params.length; i += 2) {
					if (params[i].equals(a[0]))
						return params[i + 1];
				}
				return null;
			});
			new BelroriaTracker().doGet(request,
					TestSettings.proxy(HttpServletResponse.class, (p, m, a) -> m.getName().equals("getWriter") ? writer : null));
		} finally {
			// The appender comes off even when doGet throws, so a failed ping does not leave it
			// recording later calls.
			logger.removeAppender(appender);
		}
		writer.flush();
		return out.toString();
	}

	@Test
	public void visitsAndViewsAreLogged() throws Exception {
		List<String> log = new ArrayList<String>();
		assertEquals("OK", ping(log, "type", "index", "js", "true"));
		assertEquals("OK", ping(log, "pid", "sample_1_1_Exercises_1_10", "id", "s123", "ads", "no"));
		// With an id but no pid or type, the tracker writes an empty body and logs nothing, which
		// is why the expected log holds only two lines.
		assertEquals("", ping(log, "id", "s123"));
		List<String> expected = new ArrayList<String>();
		expected.add("Home Page Visit: JavaScript=true");
		// The view line is tab-separated: id, remote address, pid, then the ads value.
		expected.add("s123\t10.0.0.7\tsample_1_1_Exercises_1_10\tno");
		assertEquals(expected, log);
	}
}

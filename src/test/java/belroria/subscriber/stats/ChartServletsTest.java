/*
 * Calls BarChartServlet and PieChartServlet directly, with proxy request, response and session
 * objects, over rows in solution_textcode_stats. The bar servlet is called twice in one session.
 * First a "map" request with a subId returns the image-map HTML. Then an "img" request with no
 * subId returns the PNG, and afterward the "chart-image" attribute is gone. The pie servlet takes
 * a month name and subId and needs no session. Without usage, each servlet returns its no-data
 * image.
 */
package belroria.subscriber.stats;

import static belroria.chart.UsageTestData.key;
import static belroria.chart.UsageTestData.sql;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import belroria.TestSettings;
import belroria.chart.UsageTestData;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChartServletsTest {

	@BeforeClass
	public static void settings() throws Exception {
		TestSettings.home();
	}

	/** The body of a GET with the given parameters, in the given session */
	static byte[] get(javax.servlet.http.HttpServlet servlet, final Map<String, String> params, final HttpSession session)
			throws Exception {
		// The request proxy answers getParameter from the map, getSession with the given session,
		// and null for everything else.
		HttpServletRequest req = TestSettings.proxy(HttpServletRequest.class, (p, m, a) -> {
			if (m.getName().equals("getParameter"))
				return params.get(a[0]);
			if (m.getName().equals("getSession"))
				return session;
			return null;
		});
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Collects every byte the servlet writes so the body can be returned.
		final ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}
		};
		HttpServletResponse res = TestSettings.proxy(HttpServletResponse.class,
				(p, m, a) -> m.getName().equals("getOutputStream") ? out : null);
		// Casts to the concrete class to call doGet; any other servlet is treated as a pie
		// servlet.
		if (servlet instanceof BarChartServlet)
			((BarChartServlet) servlet).doGet(req, res);
		else
			((PieChartServlet) servlet).doGet(req, res);
		return body.toByteArray();
	}

	/**
	 * Reads arguments as alternating keys and values, for example ("type","map") gives {type=map};
	 * an odd count throws.
	 */
	static Map<String, String> params(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * A session backed by a plain map; reading a missing attribute gives null.
	 */
	static HttpSession session() {
		final Map<String, Object> attributes = new HashMap<String, Object>();
		return TestSettings.proxy(HttpSession.class, (p, m, a) -> {
			if (m.getName().equals("setAttribute"))
				attributes.put((String) a[0], a[1]);
			if (m.getName().equals("getAttribute"))
				return attributes.get(a[0]);
			if (m.getName().equals("removeAttribute"))
				attributes.remove(a[0]);
			return null;
		});
	}

	static boolean isPng(byte[] b) {
		// Checks that bytes 1 to 3 spell "PNG", as in the PNG signature; byte 0 is not checked.
		return b.length > 8 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
	}

	static void stat(String id, String textcode, String day, int views) throws Exception {
		sql("insert into solution_textcode_stats (subscriber_id, textcode, entry_date, view_count) values (?,?,?,?)", id, textcode,
				day, views);
	}

	@Test
	public void barChartAnswersTheMapThenTheImage() throws Exception {
		String id = key("c");
		java.util.Calendar month = new java.util.GregorianCalendar();
		java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-01"), name = new java.text.SimpleDateFormat("MMM", java.util.Locale.US);
		String thisMonth = name.format(month.getTime());
		stat(id, "ALG", day.format(month.getTime()), 7);
		// This month gets 7 + 2 = 9 hits across two textcodes.
		stat(id, "GEO", day.format(month.getTime()), 2);
		// last month a year before is not last month's bar
		month.add(java.util.Calendar.MONTH, -13);
		// Thirteen months back has the same month name as last month, but its 5 hits are in the
		// wrong year.
		stat(id, "ALG", day.format(month.getTime()), 5);
		HttpSession session = session();

		String map = new String(get(new BarChartServlet(), params("type", "map", "subId", id), session));
		assertTrue(map, map.startsWith("<map id=\"image-map\" name=\"image-map\">"));
		assertTrue(map, map.contains("title=\"(hits, " + thisMonth + ") = 9\""));
		// The bar named after last month shows 0, so the older row is not counted.
		assertTrue(map, map.contains("title=\"(hits, " + name.format(month.getTime()) + ") = 0\""));
		// The & in the link is escaped as &amp; inside the HTML.
		assertTrue(map, map.contains("href=\"/usage/monthly-usage-pie-chart.html?series=hits&amp;value=" + thisMonth + "\""));
		// the linked page shows the month's pie of the signed-in member
		assertTrue(new String(Files.readAllBytes(new java.io.File("src/main/webapp/usage/monthly-usage-pie-chart.html").toPath()))
				.contains("/usage/pie_chart?value="));

		// No subId here; the image comes from what the map request left in the session.
		byte[] img = get(new BarChartServlet(), params("type", "img"), session);
		assertTrue(isPng(img));
		assertFalse(Arrays.equals(Files.readAllBytes(UsageTestData.noDataImage("bar").toPath()), img));
		assertNull(session.getAttribute("chart-image"));
	}

	@Test
	public void pieChartAnswersTheMonthsPng() throws Exception {
		String id = key("c");
		// the latest February, this year's once it has begun
		java.util.Calendar now = new java.util.GregorianCalendar();
		// In January the year is one less, so the rows fall in a February that has already begun.
		int year = now.get(java.util.Calendar.YEAR) - (now.get(java.util.Calendar.MONTH) < java.util.Calendar.FEBRUARY ? 1 : 0);
		stat(id, "ALG", year + "-02-01", 3);
		stat(id, "GEO", year + "-02-28", 1);
		// Month names are given in lower case here and as "Oct" below; a null session is passed.
		byte[] pie = get(new PieChartServlet(), params("value", "feb", "subId", id), null);
		assertTrue(isPng(pie));
		assertFalse(Arrays.equals(Files.readAllBytes(UsageTestData.noDataImage("pie").toPath()), pie));
	}

	@Test
	public void withoutUsageTheServletsAnswerTheNoDataImages() throws Exception {
		String id = key("c");
		// Only a row from 2008 exists, so the October pie is expected to be the no-data image.
		stat(id, "ALG", "2008-09-15", 3);
		HttpSession session = session();
		// For a member with no rows, the map body is a single space.
		assertEquals(" ", new String(get(new BarChartServlet(), params("type", "map", "subId", key("none")), session)));
		assertArrayEquals(Files.readAllBytes(UsageTestData.noDataImage("bar").toPath()),
				get(new BarChartServlet(), params("type", "img"), session));
		assertArrayEquals(Files.readAllBytes(UsageTestData.noDataImage("pie").toPath()),
				get(new PieChartServlet(), params("value", "Oct", "subId", id), null));
	}
}

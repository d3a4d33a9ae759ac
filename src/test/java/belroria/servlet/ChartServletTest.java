/*
 * Runs ChartServlet.doGet with proxies that record the dispatcher path, the request attributes and
 * the written text. The servlet reads usage rows for the fixed id and draws a monthly bar chart
 * image into that member's folder. The test first seeds one view and expects a forward to the
 * chart view, then clears the rows and expects a plain "No Usage Data" answer. cleanUp removes the
 * id's rows, member folder and books once all tests have run.
 */
package belroria.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import belroria.TestSettings;
import belroria.chart.UsageTestData;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ChartServlet draws the chart of its fixed subscriber "encartaCd"; the test owns that id's views. */
public class ChartServletTest {
	/**
	 * Must match the subscriber the servlet charts, since the test seeds and deletes
	 * STATS_SOLUTIONS rows under this id.
	 */
	static final String ID = "encartaCd";

	@BeforeClass
	public static void settings() throws Exception {
		TestSettings.home();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		UsageTestData.sql("delete from STATS_SOLUTIONS where USERID = ?", ID);
		UsageTestData.deleteMemberDir(ID);
		UsageTestData.removeBooks();
	}

	/** Calls doGet; returns the forward's path and the "file" attribute, or the text written */
	static String[] get() throws Exception {
		final Map<String, Object> attributes = new HashMap<String, Object>();
		// This is a one-slot array so the lambda can assign it. It stays null when the servlet
		// never asks for a dispatcher.
		final String[] forward = new String[1];
		// Every dispatcher call returns null and does nothing, so the path is only recorded, never
		// followed.
		final RequestDispatcher dispatcher = TestSettings.proxy(RequestDispatcher.class, (p, m, a) -> null);
		HttpServletRequest req = TestSettings.proxy(HttpServletRequest.class, (p, m, a) -> {
			if (m.getName().equals("setAttribute"))
				attributes.put((String) a[0], a[1]);
			if (m.getName().equals("getRequestDispatcher")) {
				forward[0] = (String) a[0];
				return dispatcher;
			}
			return null;
		});
		StringWriter out = new StringWriter();
		final PrintWriter writer = new PrintWriter(out);
		HttpServletResponse res = TestSettings.proxy(HttpServletResponse.class,
				(p, m, a) -> m.getName().equals("getWriter") ? writer : null);
		new ChartServlet().doGet(req, res);
		writer.flush();
		// Slot 0 is the forward path, slot 1 the "file" attribute and slot 2 the body.
		return new String[] { forward[0], (String) attributes.get("file"), out.toString() };
	}

	@Test
	public void drawsTheMonthlyBarChartAndForwardsToItsView() throws Exception {
		// Rows are cleared before seeding, so the chart rests on exactly one view in January 2008.
		UsageTestData.sql("delete from STATS_SOLUTIONS where USERID = ?", ID);
		UsageTestData.view(ID, UsageTestData.book("Algebra One"), "2008-01-10 10:00:00");

		String[] answer = get();
		assertEquals("/display_chart", answer[0]);
		assertEquals("/help/member/encartaCd/images/usage_bar_monthly.png", answer[1]);
		// The image is really written to the member's images folder; the test checks that the file
		// is not empty.
		assertTrue(new File(UsageTestData.memberDir(ID), "images/usage_bar_monthly.png").length() > 0);

		UsageTestData.sql("delete from STATS_SOLUTIONS where USERID = ?", ID);
		answer = get();
		// With no rows there is no forward; the servlet writes the message itself.
		assertNull(answer[0]);
		assertEquals("No Usage Data", answer[2]);
	}
}

/*
 * Starts an in-process HTTP server as the site and points BelroRiaHomeURI at its port through a
 * fresh properties file. It then checks that UsageStatsReport writes a member's report files: the
 * fetched recent-solutions page, the bar chart HTML and PNG, the monthly pies and a .completed
 * marker. A second call within a day must fetch nothing. Another test checks how UserStatsManager
 * groups problem views by chapter and section. The static lists are shared across tests, and
 * cleanup stops the server and removes member directories and books.
 */
package belroria.subscriber.stats;

import static belroria.chart.UsageTestData.book;
import static belroria.chart.UsageTestData.key;
import static belroria.chart.UsageTestData.sql;
import static belroria.chart.UsageTestData.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import belroria.BelroRiaProperties;
import belroria.TestSettings;
import belroria.chart.UsageTestData;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UsageStatsReportTest {
	/**
	 * Bound to port 0, so the system picks a free port.
	 */
	static HttpServer __site;
	static List<String> __requests = new ArrayList<String>();
	/**
	 * Members whose report directories are deleted after the class.
	 */
	static List<String> __members = new ArrayList<String>();

	/** The site's pages on a local port, which BelroRiaHomeURI points at */
	@BeforeClass
	public static void settings() throws Exception {
		File home = TestSettings.home();
		__site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Each page echoes its own URI, so the test can tell which page was stored.
		__site.createContext("/", x -> {
			String uri = x.getRequestURI().toString();
			__requests.add(uri);
			byte[] page = ("<div>page " + uri + "</div>").getBytes("UTF-8");
			x.sendResponseHeaders(200, page.length);
			OutputStream out = x.getResponseBody();
			out.write(page);
			out.close();
		});
		__site.start();
		File props = new File(home, "usage-site.properties");
		// Points the home URI at the server's real port, then reloads the properties from that
		// file.
		TestSettings.write(props, "BelroRiaHomeURI=http://localhost:" + __site.getAddress().getPort() + "\n");
		BelroRiaProperties.getNewInstance(props.getPath());
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		// Stops at once, with no delay.
		__site.stop(0);
		for (String id : __members)
			UsageTestData.deleteMemberDir(id);
		UsageTestData.removeBooks();
	}

	static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
	}

	@Test
	public void writesTheMembersReportsOnceADay() throws Exception {
		String id = key("r");
		__members.add(id);
		// Registers two books and keeps their keys for the view rows.
		String algebra = book("Algebra One"), geometry = book("Geometry");
		view(id, algebra, "2007-10-02 10:00:00");
		view(id, geometry, "2007-10-03 10:00:00");
		// two books this month: the pie is shown
		sql("insert into STATS_SOLUTIONS (USERID, PROBLEMINDEX, ENTRY_DATE) values (?,?, now() + interval 1 minute)", id, algebra + "_1_1_Ex_1_1");
		sql("insert into STATS_SOLUTIONS (USERID, PROBLEMINDEX, ENTRY_DATE) values (?,?, now() + interval 1 minute)", id, geometry + "_1_1_Ex_1_1");

		Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
		try {
			new UsageStatsReport(id).generateReportsIfNeeded(conn);
			File dir = UsageTestData.memberDir(id);
			// The recent-solutions page is fetched from the site and stored as it came.
			assertEquals("<div>page /usage/solutions_viewed.jsp?id=" + id + "</div>", read(dir, "recent_solutions_viewed.html"));
			assertEquals("OK", read(dir, ".completed"));
			String html = read(dir, "monthly_bar_chart.html");
			assertTrue(html, html.contains("<img src=\"/help/member/" + id + "/images/usage_bar_monthly.png\" usemap=\"#usage_bar_monthly.png\""));
			// the bars link to the month's pie
			assertTrue(html, html.contains("<map id=\"usage_bar_monthly.png\"") && html.contains("href=\"/usage/monthly_pie_chart.html?series="));
			assertTrue(html, html.contains("/images/usage_pie_month_"));
			assertTrue(new File(dir, "images/usage_bar_monthly.png").length() > 0);
			byte[] noData = Files.readAllBytes(UsageTestData.noDataImage("pie").toPath());
			// October's pie must have data, while January's is expected to be the no-data image.
			assertEquals(false, java.util.Arrays.equals(noData, Files.readAllBytes(new File(dir, "images/usage_pie_month_oct.png").toPath())));
			assertArrayEquals(noData, Files.readAllBytes(new File(dir, "images/usage_pie_month_jan.png").toPath()));

			// current reports are not written again within a day
			new UsageStatsReport(id).generateReportsIfNeeded(conn);
			// The list holds only this test's single fetch, so the second call requested nothing.
			assertEquals(1, __requests.size());
		} finally {
			conn.close();
		}
	}

	@Test
	public void userStatsGroupTheProblemsOfAProblemSet() throws Exception {
		String id = key("r");
		String b = UsageTestData.bookKey();
		sql("insert into BOOKINFO (TEXTCODE, TEXTNAME) values (?, 'Algebra One')", b);
		// Each entry is chapter, section and problem number, which make up the problem index
		// b_chapter_section_number.
		String[][] solutions = { { "1", "1", "1" }, { "1", "1", "2" }, { "2", "1", "5" } };
		int views = 2;
		for (String[] s : solutions) {
			String pid = b + "_" + s[0] + "_" + s[1] + "_" + s[2];
			sql("insert into SOLUTIONS (PROBLEMINDEX, BOOKTITLE, CHAPTERTITLE, SECTIONTITLE, PROBLEMSET, PROBLEMNUMBER, PAGENUMBER)"
					+ " values (?,?,?,?,'Exercises',?,1)", pid, b, s[0], s[1], s[2]);
			sql("insert into solution_problemindex_stats (SUBSCRIBER_ID, PROBLEMINDEX, ENTRY_DATE, VIEW_COUNT)"
					+ " values (?,?, curdate() - interval 1 day, ?)", id, pid, views++);
		}
		Calendar begin = new GregorianCalendar();
		begin.add(Calendar.DATE, -30);
		// true groups problems of the same chapter and section into one entry.
		List<SolutionStat> stats = UserStatsManager.getInstance().getUserStats(id, true, begin, new GregorianCalendar()).getStats();

		assertEquals(2, stats.size());
		// Chapter 1 section 1 holds problems 1 and 2, with 2 and 3 views.
		assertEquals("[1(2), 2(3)]", stats.get(0).getListOfProblems().toString());
		// chapter 2 starts a new group; its section 1 is shown again
		assertEquals("2|1|[5(4)]", stats.get(1).getChap() + "|" + stats.get(1).getSec() + "|" + stats.get(1).getListOfProblems());

		// Without grouping, each problem has its own entry, giving 3.
		assertEquals(3, UserStatsManager.getInstance().getUserStats(id, false, begin, new GregorianCalendar()).getStats().size());
	}
}

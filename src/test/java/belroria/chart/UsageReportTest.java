/*
 * Writes the monthly usage charts and reads their data for members made up for each test, with
 * their solution views stored in STATS_SOLUTIONS through UsageTestData. One connection, opened
 * once, serves all tests; cleanUp deletes the member folders the charts were written to, removes
 * the books and closes the connection. The tests cover the bar and pie files and the image map,
 * and the twelve monthly data points with their bounds and per-book counts. They also cover a
 * member with no usage, where the bar chart throws and every pie is the no-data image.
 */
package belroria.chart;

import static belroria.chart.UsageTestData.book;
import static belroria.chart.UsageTestData.key;
import static belroria.chart.UsageTestData.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belroria.BelroRiaProperties;
import belroria.TestSettings;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jfree.data.category.DefaultCategoryDataset;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UsageReportTest {
	/**
	 * Every member id made by member() is kept here, so that cleanUp can delete the chart folder
	 * each one gets.
	 */
	static List<String> __members = new ArrayList<String>();
	static Connection __conn;

	@BeforeClass
	public static void settings() throws Exception {
		TestSettings.home();
		__conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		for (String id : __members)
			UsageTestData.deleteMemberDir(id);
		UsageTestData.removeBooks();
		__conn.close();
	}

	static String member() {
		String id = key("u");
		__members.add(id);
		return id;
	}

	static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void chartsAreWrittenForASubscriberWithViews() throws Exception {
		String id = member();
		String algebra = book("Algebra One");
		view(id, algebra, "2007-07-10 10:00:00");
		view(id, algebra, "2007-10-02 10:00:00");

		// Returns the chart's web path under /help/member/<id>/images; the PNG and a text file
		// with its image map are written into the member's folder.
		String file = UsageReport.generateBarChart_Monthly(id, __conn);
		File images = new File(UsageTestData.memberDir(id), "images");
		assertEquals("/help/member/" + id + "/images/usage_bar_monthly.png", file);
		assertTrue(new File(images, "usage_bar_monthly.png").length() > 0);
		String map = new String(bytes(new File(images, "usage_bar_monthly_map.txt")));
		assertTrue(map, map.contains("<map id=\"usage_bar_monthly.png\""));
		// Each bar in the map links to the monthly pie page with the month label as its value,
		// here Jul.
		assertTrue(map, map.contains("/usage/monthly_pie_chart.html?series=Hits&amp;value=Jul"));
		// The pie page in the webapp builds image names from the same prefix that
		// generatePieChart_Monthly writes under.
		assertTrue(new String(bytes(new File("src/main/webapp/usage/monthly_pie_chart.html"))).contains("/images/usage_pie_month_"));

		UsageReport.generatePieChart_Monthly(id, "jul", __conn);
		byte[] pie = bytes(new File(images, "usage_pie_month_jul.png"));
		// A month with views has to give a chart that differs from the no-data image.
		assertFalse(java.util.Arrays.equals(bytes(UsageTestData.noDataImage("pie")), pie));
	}

	@Test
	public void dataPointsAreTheMonthsJulyToJuneCountedPerBook() throws Exception {
		String id = member();
		String algebra = book("Algebra One");
		String noInfo = book(null);
		// The views probe the year's edges: 30 June 2007 and 1 July 2008 fall outside it, 1 July
		// 2007 and 30 June 2008 fall inside.
		view(id, algebra, "2007-06-30 23:59:59");
		view(id, algebra, "2007-07-01 00:00:00");
		view(id, algebra, "2007-07-31 23:59:59");
		view(id, noInfo, "2007-07-15 12:00:00");
		view(id, algebra, "2007-08-01 00:00:00");
		view(id, algebra, "2008-06-30 23:59:59");
		view(id, algebra, "2008-07-01 00:00:00");

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		DataPoint[] points = UsageReport.getSubscriberUsageDataSet(id, dataset, __conn).getDataPoints();

		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		assertEquals(12, points.length);
		assertEquals("Jul", points[0].label);
		assertEquals("Jun", points[11].label);
		// Each point spans a whole month down to the last millisecond, and the next one starts 1
		// ms after it ends.
		assertEquals("2007-07-01 00:00:00.000", f.format(points[0].start));
		assertEquals("2007-07-31 23:59:59.999", f.format(points[0].end));
		assertEquals("2008-06-30 23:59:59.999", f.format(points[11].end));
		for (int i = 1; i < points.length; i++)
			assertEquals(points[i - 1].end.getTime() + 1, points[i].start.getTime());

		int[] counts = new int[12];
		for (int i = 0; i < 12; i++) {
			counts[i] = points[i].count;
			// The dataset gets one "Hits" value per month label, equal to that point's count.
			assertEquals((long) counts[i], dataset.getValue("Hits", points[i].label).longValue());
		}
		// July has three views (two Algebra One, one for the book without info), August one, June
		// one, and the others none.
		assertArrayEquals(new int[] { 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 }, counts);

		List july = points[0].data;
		assertEquals(2, july.size());
		UsageData first = (UsageData) july.get(0), second = (UsageData) july.get(1);
		UsageData alg = first.getTextcode().equals(algebra) ? first : second;
		UsageData other = alg == first ? second : first;
		assertEquals("Algebra One", alg.title);
		assertEquals(2, alg.getHitCount());
		// A book without a BOOKINFO row is expected to show its textcode as its title.
		assertEquals(noInfo, other.title);
		assertEquals(1, other.getHitCount());

		UsageDataSet set = new UsageDataSet(id, __conn);
		// Since 1 July both books were viewed; since 1 August only Algebra One was, even counting
		// its view of 1 July 2008.
		assertEquals(2, set.getCountDistinctBooksSince(f.parse("2007-07-01 00:00:00.000")));
		assertEquals(1, set.getCountDistinctBooksSince(f.parse("2007-08-01 00:00:00.000")));
	}

	@Test
	public void withoutUsageTheBarFailsAndThePiesAreTheNoDataImage() throws Exception {
		String none = member();
		try {
			// With no views the bar chart is expected to throw NoUsageDataException, whose message
			// is the member id.
			UsageReport.generateBarChart_Monthly(none, __conn);
			fail("no NoUsageDataException");
		} catch (NoUsageDataException e) {
			assertEquals(none, e.getMessage());
		}
		byte[] noData = bytes(UsageTestData.noDataImage("pie"));
		// The pie is still written, as a byte-for-byte copy of the no-data image; the month goes
		// into the file name in lower case, so "Aug" gives usage_pie_month_aug.png.
		UsageReport.generatePieChart_Monthly(none, "jan", __conn);
		assertArrayEquals(noData, bytes(new File(UsageTestData.memberDir(none), "images/usage_pie_month_jan.png")));

		// a subscriber with views, but none in the month
		String id = member();
		view(id, book("Geometry"), "2007-07-10 10:00:00");
		UsageReport.generatePieChart_Monthly(id, "Aug", __conn);
		assertArrayEquals(noData, bytes(new File(UsageTestData.memberDir(id), "images/usage_pie_month_aug.png")));
	}
}

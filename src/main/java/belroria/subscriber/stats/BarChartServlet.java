/*
 * Serves a subscriber's monthly usage bar chart through two requests that share the HTTP session.
 * A type=map request builds the chart over the last twelve months, keeps its PNG bytes in the
 * session under "chart-image" and writes the HTML image map. A later type=img request streams
 * those bytes and removes them, so the map request has to come first. Each bar links to the
 * monthly pie chart page.
 */
package belroria.subscriber.stats;

import belroria.BelroRiaProperties;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.urls.StandardCategoryURLGenerator;
import org.jfree.data.category.DefaultCategoryDataset;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BarChartServlet extends HttpServlet  {

	private static final long serialVersionUID = -4591844584917146185L;

	private static Logger logger = LoggerFactory.getLogger(BarChartServlet.class);
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {	
		try {
			String subscriberId = req.getParameter("subId");
			String type = req.getParameter("type");
			HttpSession sess = req.getSession();

			// Any other or missing type writes nothing; all errors are only logged.
			if("img".equals(type)) {
				handleImg(resp, sess);
			}
			if("map".equals(type)) {
				handleMap(resp, subscriberId, sess);
			}
			
		}
		catch(Throwable e) {
			logger.error("Could not generate bar chart", e);
		}
		
		
	
	}

	private void handleMap(HttpServletResponse resp, String subscriberId,
			HttpSession sess) throws Exception, IOException 
	{	
		SolutionTextcodeStatsDao dao = new SolutionTextcodeStatsDao();
		
		// The twelve months up to this one, each bar one month of one year, as the pie chart opens it
		Calendar beginCal = new GregorianCalendar();
		// Going back eleven months and then to day 1 gives, from mid-March, the first of April a
		// year earlier, at the current time of day.
		beginCal.add(Calendar.MONTH, -11);
		beginCal.set(Calendar.DATE, 1);
		// The end is now, so the current month counts only up to today.
		Calendar endCal = new GregorianCalendar();
		
		List<SolutionTextcodeStatsDao.SolutionTextcodeStat> stats = dao.getMonthlyStatsForSubscriber(subscriberId, beginCal, endCal);
		
		resp.setContentType("text/html");
		ServletOutputStream out = resp.getOutputStream();
		
		if (stats.size() > 0 ) {

			
			DefaultCategoryDataset cds = convertStatsToDataset(stats, beginCal, endCal);
			JFreeChart chart = createChart(cds);
			ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
			OutputStream imgOut = new ByteArrayOutputStream(100000);
			// Rendering fills info with one entity per bar; getImageMap turns these into area tags
			// in a map named image-map, in the 500x300 pixel space of this PNG.
			ChartUtilities.writeChartAsPNG(imgOut, chart, 500, 300, info);
			
			// Stored as a ByteArrayOutputStream because handleImg casts it back to that type.
			sess.setAttribute("chart-image", imgOut);
			
			String mapInfo = ChartUtilities.getImageMap("image-map", info);
			
			out.print(mapInfo);
		}
		else {
			// With no stats, a placeholder PNG from the web base directory goes into the session
			// instead and a single space is written as the map.
			String webBase = BelroRiaProperties.getInstance().getBelroRiaWebBase();
			InputStream is = new FileInputStream(webBase + "/usage/no_usage_data_bar.png");
			ByteArrayOutputStream imgOut = new ByteArrayOutputStream(10000);
			try {
				byte[] b = new byte[1000];
				int len;
				while((len = is.read(b)) > 0) {
					imgOut.write(b, 0, len);
				}
			} finally {
				is.close();
			}
			
			sess.setAttribute("chart-image", imgOut);
			out.print(" ");
			
		}
		out.flush();
		out.close();
	}

	private void handleImg(HttpServletResponse resp, HttpSession sess)
			throws IOException {
		resp.setContentType("image/png");
		ServletOutputStream out = resp.getOutputStream();
		// Null when no map request came first or the image was already served; the PNG response is
		// then empty.
		ByteArrayOutputStream os = (ByteArrayOutputStream)sess.getAttribute("chart-image");

		if(os != null) {
			os.writeTo(out);
		}
		// Removed after one use, so a repeated img request gets an empty body.
		sess.removeAttribute("chart-image");
		out.flush();
		out.close();
	}

	private JFreeChart createChart(DefaultCategoryDataset cds) {
		
		DateFormat df = new SimpleDateFormat("d-MMM-yyyy");
		Calendar rightNow = new GregorianCalendar();
		// Calendar is lenient, so an hour of -24 rolls back to midnight starting the previous day,
		// giving yesterday's date for the title.
		rightNow.set(Calendar.HOUR_OF_DAY, -24);
		String yesterday = df.format(rightNow.getTime());
		String title = "Usage Bar Chart Through " + yesterday;
		String subtitle = "(Click a bar to see per-textbook usage for that month)"; 
		CategoryAxis categoryAxis = new CategoryAxis("Click Any Bar for Textbook Usage");
		ValueAxis valueAxis = new NumberAxis("# solutions viewed");
		
		BarRenderer renderer = new BarRenderer3D();
		
		// Bar URLs take the form of the pie page with series=hits and value set to the month
		// label, such as value=Mar; PieChartServlet upper-cases value to pick the month.
		StandardCategoryURLGenerator gen = new StandardCategoryURLGenerator("/usage/monthly-usage-pie-chart.html", "series", "value");
		renderer.setBaseItemURLGenerator(gen);
		renderer.setSeriesItemURLGenerator(0, gen);
		renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
		
		Plot plot = new CategoryPlot(cds,categoryAxis,valueAxis,renderer);
		// false turns off the legend, as the dataset has only the "hits" series.
		JFreeChart chart = new JFreeChart(title,JFreeChart.DEFAULT_TITLE_FONT,plot,false);
		chart.addSubtitle(new TextTitle(subtitle));
	
		chart.setBackgroundPaint(Color.white);
		
		return chart;
	}

	private DefaultCategoryDataset convertStatsToDataset(List<SolutionTextcodeStatsDao.SolutionTextcodeStat> list, Calendar beginCal,
			Calendar endCal) throws Exception
	{
		DefaultCategoryDataset ds = new DefaultCategoryDataset();
		// Labels are three-letter US month names; the twelve-month window keeps each name unique,
		// so no two months share a bar.
		SimpleDateFormat sdf1 = new SimpleDateFormat("MMM", Locale.US);
		
		// Pre-fills every month with zero, in date order, so months without stats still get a bar.
		initStatsDataset(beginCal, endCal, ds, sdf1);
		
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		
		for (SolutionTextcodeStatsDao.SolutionTextcodeStat stat : list) {
			// entryDate is parsed as yyyy-MM-dd and turned into the month label; a parse error
			// propagates to doGet's catch.
			String label = sdf1.format(sdf2.parse(stat.getEntryDate()));
			
			// addValue replaces the zero for that label; if two stats fall in one month, the later
			// count replaces the earlier instead of adding to it.
			ds.addValue(stat.getCount(), "hits", label);
		}
		
		return ds;
	}

	/**
	 * Create DefaultCategoryDataset without actual count by textbook details
	 * This list will later be used to populate the Month count - note that a particular month may be missing
	 * from the original list and so this list is used to fill in the missing pieces.  This is why we are 
	 * starting with an empty list.
	 * 
	 * @param beginCal - begin Calendar
	 * @param endCal - end Calendar
	 * @param ds - DefaultCategoryDataset 
	 * @param sdf1 - SimpleDateFormat 
	 */
	private void initStatsDataset(Calendar beginCal, Calendar endCal,
			DefaultCategoryDataset ds, SimpleDateFormat sdf1) {
		// Cloned so stepping through months leaves the caller's beginCal unchanged.
		Calendar begMonthCal = (Calendar) beginCal.clone();
		
		Date currentDate = begMonthCal.getTime();
		Date endDate = endCal.getTime();
		
		// The end is inclusive: any month whose first day, at the stored time, is not after endCal
		// gets a bar.
		while(!currentDate.after(endDate)) {
			ds.addValue(0, "hits", sdf1.format(currentDate));
			// Calendar months run 0 to 11, so stepping past December (11) gives 12, which wraps to
			// January (0) and adds one to the year.
			int month = begMonthCal.get(Calendar.MONTH)+1;
			if(month > 11) {
					month = 0;
				begMonthCal.set(Calendar.YEAR, begMonthCal.get(Calendar.YEAR)+1);
			}
			begMonthCal.set(Calendar.MONTH, month);
			currentDate = begMonthCal.getTime();
		}
		
	}
	
}

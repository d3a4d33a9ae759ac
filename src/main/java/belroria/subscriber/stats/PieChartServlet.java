package belroria.subscriber.stats;

import belroria.BelroRiaProperties;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.UnknownKeyException;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.ui.RectangleInsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PieChartServlet extends HttpServlet {

	private static final long serialVersionUID = 8581120889947199924L;

	private static Logger logger = LoggerFactory.getLogger(PieChartServlet.class);
	
	private static final int TOP_USAGE_LIMIT = 10;
	private static final Map<String,Integer> monthMap = new HashMap<String,Integer>(12);
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		try {
			
		String monthStr = req.getParameter("value").toUpperCase();
		int month = monthMap.get(monthStr);
		Calendar nowCal = new GregorianCalendar();
		int year = nowCal.get(Calendar.YEAR);
		if (month > nowCal.get(Calendar.MONTH)) {
			year--;
		}
		String subscriberId = req.getParameter("subId");
		
		ServletOutputStream out = null;
		SolutionTextcodeStatsDao dao = new SolutionTextcodeStatsDao();
		Calendar beginCal = new GregorianCalendar();
		beginCal.set(Calendar.MONTH, month);
		beginCal.set(Calendar.DATE,1);
		beginCal.set(Calendar.YEAR, year);
		Calendar endCal = new GregorianCalendar();
		endCal.set(Calendar.MONTH, month+1);
		endCal.set(Calendar.DATE,1);
		endCal.add(Calendar.DATE, -1);
		endCal.set(Calendar.YEAR, year);
				
		List<SolutionTextcodeStatsDao.SolutionTextcodeStat> stats = dao.getTopStatsByTextcodeForSubscriber(subscriberId, TOP_USAGE_LIMIT, beginCal, endCal);
		out = resp.getOutputStream();
		if (stats.size() > 0 ) {
			
			Map<String,String> textnameMap = dao.getTextnamesForTextcodes(stats);			
			DefaultPieDataset pds = convertStatsToPieDataset(stats, textnameMap);
			Integer total = totalSolutionsViewed(stats);
			JFreeChart chart = createPieChart(pds, beginCal, total);
			
			ChartUtilities.writeChartAsPNG(out, chart, 500, 300, null);
		}
		else {
			//serve the no-usage placeholder image so we don't get broken images
			//on our page
			String webBase = BelroRiaProperties.getInstance().getBelroRiaWebBase();
			InputStream is = new FileInputStream(webBase + "/usage/no_usage_data_pie.png");
			try {
				byte[] b = new byte[1000];
				int len;
				while((len = is.read(b)) > 0) {
					out.write(b, 0, len);
				}
			} finally {
				is.close();
			}
		}
		out.flush();
		out.close();
		
		}
		catch(Throwable e) {
			logger.error("Could not generate pie chart", e);
		}
	}

	/** Create a jFreeChart Pie Chart object
	 * 
	 * @param pds - DefaultPieDataset 
	 * @param cal - Calendar 
	 * @param total - Integer 
	 * 
	 * @return JFreeChart
	 */
	private JFreeChart createPieChart(DefaultPieDataset pds, Calendar cal, Integer total) {
		PiePlot plot = new PiePlot3D(pds);
		plot.setInsets(new RectangleInsets(0.0D,5D,5D, 5D));
		plot.setToolTipGenerator(new StandardPieToolTipGenerator());
		SimpleDateFormat df = new SimpleDateFormat("MMM yyyy");
		JFreeChart chart = new JFreeChart(df.format(cal.getTime()), JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		chart.addSubtitle(new TextTitle("Total of " + total + " solution(s) viewed"));
		chart.setBackgroundPaint(Color.white);		
		return chart;
	}

	/**
	 * Create DefaultPieDataset and set Key/value pairs
	 * @param list - List of SolutionTextcodeStat 
	 * @param textnameMap - convert textcode keys to textname keys
	 * @return The populated DefaultPieDataset
	 * @throws Exception
	 */
	private DefaultPieDataset convertStatsToPieDataset(List<SolutionTextcodeStatsDao.SolutionTextcodeStat> list, Map<String,String> textnameMap)
			throws Exception 
	{
		DefaultPieDataset ds = new DefaultPieDataset();
		
		for (SolutionTextcodeStatsDao.SolutionTextcodeStat stat : list) {			
			String textcode = stat.getTextcode();
			Long value = new Long(stat.getCount().intValue());
			String key = textnameMap.get(textcode) != null ? textnameMap.get(textcode) : textcode;
			
			/* Be careful about key collision with pie chart - separate textcodes
			 * may map to the same text name, so an existing key would be overwritten.
			 * Adjust key accordingly with trailing '.' as needed.
			 */
			try {
				if (ds.getValue(key) != null) {
					key = adjustKey(key,ds);
				}
			} catch (UnknownKeyException e) {
				//do nothing
			}
						
			ds.setValue(key, value);
		}
		
		return ds;
	}

	private Integer totalSolutionsViewed(List<SolutionTextcodeStatsDao.SolutionTextcodeStat> list) {
		Integer total = new Integer(0);
		
		for (SolutionTextcodeStatsDao.SolutionTextcodeStat stat : list) {
			total = total + stat.getCount();
		}
		return total;
	}

	/**
	 * Add a trailing "." to the key until getValue() 
	 * returns a null and so we know we've finally gotten a unique key
	 * 
	 * @param key
	 * @param ds
	 * @return an adjusted (if necessary) key that will be unique within the DefaultPieDataset.
	 */
	private String adjustKey(String key, DefaultPieDataset ds) {
		StringBuilder sb = new StringBuilder(key);
		try {
			while(ds.getValue(sb.toString()) != null) {
				sb.append(".");
			}
		} catch (UnknownKeyException e) {
			//do nothing
		}
		return sb.toString();
	}

	static {
		monthMap.put("JAN",Calendar.JANUARY);
		monthMap.put("FEB",Calendar.FEBRUARY);
		monthMap.put("MAR",Calendar.MARCH);
		monthMap.put("APR",Calendar.APRIL);
		monthMap.put("MAY",Calendar.MAY);
		monthMap.put("JUN",Calendar.JUNE);
		monthMap.put("JUL",Calendar.JULY);
		monthMap.put("AUG",Calendar.AUGUST);
		monthMap.put("SEP",Calendar.SEPTEMBER);
		monthMap.put("OCT",Calendar.OCTOBER);
		monthMap.put("NOV",Calendar.NOVEMBER);
		monthMap.put("DEC",Calendar.DECEMBER);				
	}

}

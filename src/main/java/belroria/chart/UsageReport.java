/*
 * Builds per-subscriber usage charts with JFreeChart and writes them as PNG files under the
 * subscriber's image directory. getSubscriberUsageDataSet lays out monthly DataPoints between two
 * fixed date strings and has UsageDataSet fill each one with counts and rows. It throws
 * NoUsageDataException when the total is zero, and both monthly chart methods depend on it. The
 * monthly bar chart writes an image plus an HTML image map whose bar links carry the month label,
 * and generatePieChart_Monthly looks up that same label to split one month's hits by book title.
 * The daily and weekly methods fill rolling windows that start 30 days back, through the same
 * getDataByRange call.
 */
package belroria.chart;

import belroria.BelroRiaProperties;

import java.awt.Color;
import java.io.File;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.urls.StandardCategoryURLGenerator;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.ui.RectangleInsets;
import org.slf4j.LoggerFactory;

import sb.logger.SbLogger;
import sb.util.SbFile;

/**
 * Usage pie chart that displays once a month and a bar chart that updates
 * daily up to current value
 */
public class UsageReport {
	
    /** Write the Pie Chart image for the specified month, to disk.
     *  
     *  If there is no usage data, the "No Data" image is copied instead
     *  
     * @param id Subscriber id
     * @param month Month in the form 'Oct'
     * @param conn Database connection
     */
    public static String generatePieChart_Monthly(String id, String month, Connection conn) throws NoUsageDataException {
        LoggerFactory.getLogger(UsageReport.class).debug("Generating pie chart for '" + id + "' month '" + month + "'");
        
        // A null id becomes empty before validation so the directory lookup cannot fail and the
        // no-data fallback below still has a target path; an empty child name resolves to the
        // members directory itself.
        File memberImageDir = getMemberImageDir(id == null ? "" : id);
        // String.valueOf turns a null month into "null"; a month of "Oct" gives
        // usage_pie_month_oct.png.
        File imageFile = new File(memberImageDir,"usage_pie_month_" + String.valueOf(month).toLowerCase() + ".png");
        
        try {
            if (id == null || id.length()==0)
                throw new NoUsageDataException("Empty IDs are not valid");
            
            // Passing a null dataset means no bar values are collected; a subscriber whose months
            // total zero makes this throw, and the catch blocks below handle it rather than
            // letting it leave the method.
            UsageDataSet uData = getSubscriberUsageDataSet(id, null,conn);
            DataPoint[] points = uData.getDataPoints();        
            
            if (points == null || month == null)
                throw new NoDataException();
            
            String value = month;
            DataPoint dataPoint = null;
            // Labels come from the UK "MMM" format, and the case-insensitive match lets "oct" or
            // "OCT" from a link find "Oct"; the first matching month wins.
            for (int i = 0; i < points.length; i++)
                if (points[i].label.equalsIgnoreCase(value)) {
                    dataPoint = points[i];
                    break;
                }
                    
            DateFormat df = new SimpleDateFormat("d-MMM-yyyy");
            Calendar cal = new GregorianCalendar();
            cal.setTime(new Date());
            int currMonth = cal.get(Calendar.MONTH);
            int currYear = cal.get(Calendar.YEAR);
            // Month and year of the data point's end are compared with today's to tell the running
            // month from finished ones.
            cal.setTime(dataPoint.end);
            int endMonth = cal.get(Calendar.MONTH);
            int endYear = cal.get(Calendar.YEAR);
            
            Date endDate = null;
            
            // if we are in the current month, then set the end date one day before now
            if (endMonth == currMonth && endYear == currYear) {
                // For the running month the title ends yesterday at the current time of day, so on
                // the 15th the title reads up to the 14th.
                cal.setTime(new Date());
                cal.add(Calendar.DATE, -1);
                endDate = cal.getTime();
            }
            else {
                // A finished month ends at its last millisecond, which formats as the last day of
                // that month.
                endDate = dataPoint.end;                
            }
                
            
            String title = "Usage for: " + 
                df.format(dataPoint.start) + " to " + 
                df.format(endDate);
            
            List list = dataPoint.data;                
            // A month with no rows falls back to the no-data image even when other months had
            // hits.
            if (list.size() == 0)
                throw new NoDataException();

            Map distBooks = new HashMap();            
            
            // hit count per book title
            class DP implements Comparable{
                public String title;
                public String key;
                public long value;

                public int compareTo(Object o) {
                    return 0;
                }
                
                /**
                 * Because DP itself is the slice key, this string is what the pie shows as the
                 * slice and legend label.
                 */
                public String toString() {
                    return title;
                }
            }
            
            // Rows are grouped by title: rows (A,3), (B,2), (A,4) give A=7 and B=2, so two slices.
            for(int i=0, size=list.size();i<size;i++) {
                UsageData wh = (UsageData)list.get(i);
                DP dp = (DP)distBooks.get(wh.title);
                if (dp == null) {
                    dp = new DP();
                    dp.title = wh.title;
                    dp.key = wh.getTextcode();
                    distBooks.put(wh.title, dp);
                }                    
                dp.value += wh.getHitCount();
            }
            
            DefaultPieDataset data = new DefaultPieDataset();
            
            // HashMap order is not fixed, so slice order can differ between runs.
            Iterator iter = distBooks.keySet().iterator();
            while(iter.hasNext()) {
                Object dp = distBooks.get(iter.next());
                // DP does not override equals, so each instance is its own key; since the map
                // holds one DP per title, titles never share a slice.
                data.setValue((Comparable)dp, new Long(((DP)dp).value));
            }
                        
            PiePlot plot = new PiePlot3D(data);
            plot.setInsets(new RectangleInsets(0,5,5,5));
            plot.setToolTipGenerator( new StandardPieToolTipGenerator() );
                        
            JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);            
            // The plural follows the month's count: 1 gives "Total of 1 solution viewed", 3 gives
            // "solutions".
            chart.addSubtitle(new TextTitle("Total of " + dataPoint.count +" solution" + (dataPoint.count!=1?"s":"") + " viewed"));
            chart.setBackgroundPaint(Color.white);
                        
            ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());            
            // Writes a 500x300 PNG at the per-month path, replacing any earlier file of that name.
            ChartUtilities.saveChartAsPNG(imageFile, chart, 500, 300, info);                                
        }
        catch (NoDataException e) {
            // copy no data file to member image file dir
            try {
                // The no-data picture is copied onto the same path the chart would have used; copy
                // failures are only logged.
                String from = BelroRiaProperties.getInstance().getBelroRiaWebBase() + "/usage/no_usage_data_pie.png";
                String to = imageFile.getCanonicalPath();
                SbFile.copyFile(from, to);
            } catch (Exception ex) {
                SbLogger.postMessage(ex);
            }
        }
        catch (Exception e) {
            // Any other failure is printed to standard output and the method carries on to return.
            System.out.println("Exception - " + e.toString());
            e.printStackTrace(System.out);
        }
        // Every path ends here with null; the result of this method is the file written on disk,
        // not the return value.
        return null;
    }

    /**
     * Resolves web base / static members dir / id / images and creates it; the mkdirs result is
     * not checked, and an existing directory is fine.
     */
    private static File getMemberImageDir(String id) {
        BelroRiaProperties props = BelroRiaProperties.getInstance();
        File memberDir = new File(new File(props.getBelroRiaWebBase(),props.getStaticMembersDir()),id);
        
        File memberImageDir = new File(memberDir,"/images");
        memberImageDir.mkdirs();
        return memberImageDir;
    }
    
    /**
     * Bounds of the monthly range, parsed as yyyy-MM-dd; they are package-visible and not final,
     * so whatever values they hold when getDataPoints_Monthly runs decide the months.
     */
    static String __startDateString = "2007-7-1";
    static String __endDateString = "2008-6-30";

    
    /**
     * Builds one DataPoint per calendar month, stepping a month at a time from the start date
     * until the next start is no longer before the end date.
     */
    private static DataPoint[] getDataPoints_Monthly() throws Exception {
    	
        DataPoint[] dataPoints = null;
        
        try {
            // Locale.UK fixes English month abbreviations whatever the default locale is, which
            // keeps the labels matching the pie lookup.
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.UK);
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.UK);

            Date start = isoFormat.parse(__startDateString);
            Date end = isoFormat.parse(__endDateString);
            
            Calendar cal;
            List list = new ArrayList();
            
            while(start.compareTo(end) < 0) {
                DataPoint dp = new DataPoint();
                dp.label = monthFormat.format(start);
                dp.start = start;
                dp.weekNumber = 1;
                list.add(dp);
                
                cal = new GregorianCalendar();
                cal.setTime(start);
                cal.add(Calendar.MONTH, 1);
                // Adding one month to the 1st and subtracting 1 ms gives 23:59:59.999 on the last
                // day of that month, so consecutive points touch without overlapping.
                dp.end = new Date(cal.getTimeInMillis()-1);
                
                start = cal.getTime();
            }
            
            dataPoints = (DataPoint[])list.toArray(new DataPoint[list.size()]);
            
        } catch (Exception e) {
            throw e;
        }
        
        return dataPoints;
    }
    
    
    /**
     * Returns 30 one-day bins: start is now minus 30 days, each bin begins at the current time of
     * day, and after 30 steps start equals now and the loop stops.
     */
    private static DataPoint[] getDataPoints_Daily() throws Exception {
        
        DataPoint[] dataPoints = null;
        
        try {
            // Labels are the two-digit day of month, e.g. "07", and become the bar category keys.
            SimpleDateFormat monthFormat = new SimpleDateFormat("dd",Locale.UK);
            Date end = new Date();
            final int days = -30;
            Calendar cal = new GregorianCalendar();
            cal.setTime(end);
            cal.add(Calendar.DATE, days);
            Date start = cal.getTime();
            
            Calendar cal2;
            List list = new ArrayList();
            
            while(start.compareTo(end) < 0) {
                DataPoint dp = new DataPoint();
                dp.label = monthFormat.format(start);
                dp.start = start;
                list.add(dp);
                
                cal2 = new GregorianCalendar();
                cal2.setTime(start);
                cal2.add(Calendar.DATE, 1);
                dp.end = new Date(cal2.getTimeInMillis()-1);
                
                // cal2 only computes this bin's end, while cal advances start by the same one day,
                // so the next bin begins 1 ms after this one ends.
                cal.setTime(start);
                cal.add(Calendar.DATE, 1);                
                start = cal.getTime();
            }
            
            dataPoints = (DataPoint[])list.toArray(new DataPoint[list.size()]);
            
        } catch (Exception e) {
            throw e;
        }
        
        return dataPoints;
    }
    
    /**
     * Uses the same 30-day-back start but steps a week: bins start at offsets 0, 7, 14, 21 and 28
     * days, giving five, and the last one ends 35 days after start, past the current time.
     */
    private static DataPoint[] getDataPoints_Weekly() throws Exception {
        
        DataPoint[] dataPoints = null;
        
        try {
            // Each label combines month abbreviation, day and weekday name.
            SimpleDateFormat weekFormat = new SimpleDateFormat("MMM-dd, EEE",Locale.UK);
            Date end = new Date();
            final int days = -30;
            Calendar cal = new GregorianCalendar();
            cal.setTime(end);
            cal.add(Calendar.DATE, days);
            Date start = cal.getTime();
            
            Calendar cal2;
            List list = new ArrayList();
            
            while(start.compareTo(end) < 0) {
                DataPoint dp = new DataPoint();
                dp.label = weekFormat.format(start);
                dp.start = start;
                
                list.add(dp);
                
                cal2 = new GregorianCalendar();
                cal2.setTime(start);
                cal2.add(Calendar.WEEK_OF_YEAR, 1);
                dp.end = new Date(cal2.getTimeInMillis()-1);
                
                cal.setTime(start);
                cal.add(Calendar.WEEK_OF_YEAR, 1);                
                start = cal.getTime();
            }
            
            dataPoints = (DataPoint[])list.toArray(new DataPoint[list.size()]);
            
        } catch (Exception e) {
            throw e;
        }
        
        return dataPoints;
    }
    
    /**
     * Draws the monthly hit totals as a 3D bar chart, saves it with an image map file, and returns
     * the image's path relative to the web base.
     */
    public static String generateBarChart_Monthly(String id, Connection conn) throws NoUsageDataException {
        LoggerFactory.getLogger(UsageReport.class).debug("Generating bar chart for '" + id + "'");
        String filename = null;
        
        File memberImageDir = getMemberImageDir(id);
        File imageFile = new File(memberImageDir,"usage_bar_monthly.png");
        
        try {         
            if (id == null || id.length()==0)
                throw new NoDataException();

            DefaultCategoryDataset dataset = new DefaultCategoryDataset();
            
            // Handing over the dataset lets getSubscriberUsageDataSet add one "Hits" value per
            // month label as it fills the points.
            UsageDataSet whDataSet = getSubscriberUsageDataSet(id, dataset,conn);

            DataPoint[] points = whDataSet.getDataPoints();
            
            DateFormat df = new SimpleDateFormat("d-MMM-yyyy");
            // title shows the previous day
            Calendar rightNow = new GregorianCalendar();
            // With a lenient calendar, hour -24 rolls back to midnight at the start of the
            // previous day, so "today" is actually yesterday's date.
            rightNow.set(Calendar.HOUR_OF_DAY,-24);
            String today = df.format(rightNow.getTime());
            // The axis label spans the start of the first month to the end of the last.
            String rangeTitle = df.format(points[0].start) + " to " +
                df.format(points[points.length-1].end);
            String title = "Usage Bar Chart Through " + today;
            String subtitle = "(Click a bar to see per-textbook usage for that month)";
            
            CategoryAxis categoryAxis = new CategoryAxis(rangeTitle);
            
            ValueAxis valueAxis =  new NumberAxis("solution viewed");
            
            BarRenderer renderer = new BarRenderer3D();        
            // Each bar links to /usage/monthly_pie_chart.html?series=Hits&value=<label>, e.g.
            // value=Oct, the same label generatePieChart_Monthly matches.
            renderer.setItemURLGenerator(new StandardCategoryURLGenerator("/usage/monthly_pie_chart.html","series","value")); 
            renderer.setToolTipGenerator(new StandardCategoryToolTipGenerator());
            
            Plot plot = new CategoryPlot(dataset,categoryAxis,valueAxis,renderer);
                                    
            // The legend is off because there is only the single "Hits" series.
            JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);            
            chart.addSubtitle(new TextTitle(subtitle));
            chart.setBackgroundPaint(Color.white);
                        
            // The entity collection is filled during the save below and is what the image map is
            // built from.
            ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
            
            ChartUtilities.saveChartAsPNG(imageFile, chart, 500, 300, info);
            
            // The map is named after the image file, and its areas carry each bar's link and
            // tooltip.
            String mapInfo = ChartUtilities.getImageMap(imageFile.getName(), info);
            
            // The map markup is stored next to the image as usage_bar_monthly_map.txt.
            SbFile sbfile = new SbFile(new File(memberImageDir, "usage_bar_monthly_map.txt"));
            sbfile.setFileContents(mapInfo);
            sbfile.writeFileOut();
            // Only reached after both files are written; any other failure leaves filename null.
            filename = BelroRiaProperties.getInstance().getStaticMembersDir() + "/" + id + "/images/" + imageFile.getName();
        }
        catch (NoUsageDataException nude) {
            // Caught before the general handler so a subscriber with no usage propagates to the
            // caller instead of being logged and turned into a null result.
            throw nude;
        }
        catch (Exception e) {
            LoggerFactory.getLogger(UsageReport.class).info("Error creating bar chart", e);
        }
        
        return filename;
    }
    
    /**
     * Fills a fresh set of monthly points for subId and returns them on a UsageDataSet; dataset
     * may be null, in which case only the points are filled.
     */
    public static UsageDataSet getSubscriberUsageDataSet(String subId, DefaultCategoryDataset dataset, Connection conn) throws Exception {
    	
        // Two sets are made: whDataSet does the filling, and this one only receives the filled
        // points through setDataPoints and is the one returned.
        UsageDataSet userDataSet = new UsageDataSet(subId, conn);
        
        UsageDataSet whDataSet = new UsageDataSet(subId, conn);
        
        DataPoint[] points = getDataPoints_Monthly();
        
        int totalViewedByThisSubscriber = 0;
        for(int i = 0;i < points.length ; i++) {
            DataPoint dp = points[i];
            
            // This ensures that the hitCount and data are populated with
            // data
            whDataSet.getDataByRange(dp);
            
            if (dataset != null)
                dataset.addValue(new Long(dp.count), "Hits", dp.label);
                        
            totalViewedByThisSubscriber += dp.count;
        }
        
        // The check is across all months, so a single month with hits is enough to return
        // normally.
        if (totalViewedByThisSubscriber == 0)
            throw new NoUsageDataException(subId);
                
        userDataSet.setDataPoints(points);
        
        return userDataSet;
    }    
    
    /**
     * Fills the 30 daily bins from UsageDataSet and builds a bar chart of them; filename is
     * assigned only in the failure branch below.
     */
    public static String generateBarChart_Daily(String id, Connection conn) throws NoUsageDataException {
        String filename = null;
        
        try {
                        
            UsageDataSet whDataSet = new UsageDataSet(id, conn);

            DataPoint[] points = getDataPoints_Daily();
            
            DefaultCategoryDataset dataset = new DefaultCategoryDataset();
            
            int totalViewedByThisSubscriber = 0;
            for(int i = 0;i < points.length ; i++) {
                DataPoint dp = points[i];
                
                // This ensures that the hitCount and data are populated with
                // data
                whDataSet.getDataByRange(dp);
                
                // Values are keyed by the "dd" label, so each day is one bar of the single "Hits"
                // series.
                dataset.addValue(new Long(dp.count), "Hits", dp.label);
                totalViewedByThisSubscriber += dp.count;
            }
            
            if (totalViewedByThisSubscriber == 0)
                throw new NoUsageDataException(id);
                        
            DateFormat df = new SimpleDateFormat("d-MMM-yyyy");
            // The axis label runs from the first bin's start to the last bin's end.
            String rangeTitle = df.format(points[0].start) + " to " +
                df.format(points[points.length-1].end);

            String title = "Belroria Daily Usage Report";
            
            CategoryAxis categoryAxis = new CategoryAxis(rangeTitle);
            
            ValueAxis valueAxis =  new NumberAxis("solution viewed");
            
            BarRenderer renderer = new BarRenderer();        
            // The prefix already holds a query, so the generator appends with "&", giving
            // viewChart.html?method=view&series=Hits&value=07.
            renderer.setItemURLGenerator(new StandardCategoryURLGenerator("viewChart.html?method=view","series","value")); 
            renderer.setToolTipGenerator(new StandardCategoryToolTipGenerator());
            
            Plot plot = new CategoryPlot(dataset,categoryAxis,valueAxis,renderer);
                        
            JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
            chart.setBackgroundPaint(Color.white);
                        
            // The chart and rendering info are built here, but this method does not write them, so
            // on success filename is still null.
            ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
        }
        catch (NoUsageDataException nude) {
            throw nude;
        }
        catch (Exception e) {
            System.out.println("Exception - " + e.toString());
            e.printStackTrace(System.out);
            // Failures other than NoUsageDataException return the name of the generic error image.
            filename = "public_error_500x300.png";
        }
        return filename;
    }
    

    /**
     * Same flow as generateBarChart_Daily, but over the five weekly bins, with labels that carry
     * month, day and weekday.
     */
    public static String generateBarChart_Weekly(String id, Connection conn) throws NoUsageDataException {
        String filename = null;
        
        try {
            
            UsageDataSet whDataSet = new UsageDataSet(id, conn);
            
            DataPoint[] points = getDataPoints_Weekly();
            
            DefaultCategoryDataset dataset = new DefaultCategoryDataset();
            
            int totalViewedByThisSubscriber = 0;
            for(int i = 0;i < points.length ; i++) {
                DataPoint dp = points[i];
                
                // This ensures that the hitCount and data are populated with
                // data
                whDataSet.getDataByRange(dp);
                
                // Each week becomes one bar keyed by its label; the last bar covers time past now.
                dataset.addValue(new Long(dp.count), "Hits", dp.label);
                totalViewedByThisSubscriber += dp.count;
            }
            
            if (totalViewedByThisSubscriber == 0)
                throw new NoUsageDataException(id);
                        
            DateFormat df = new SimpleDateFormat("d-MMM-yyyy");
            String rangeTitle = df.format(points[0].start) + " to " +
                df.format(points[points.length-1].end);

            String title = "Belroria Weekly Usage Report";
            
            CategoryAxis categoryAxis = new CategoryAxis(rangeTitle);
            
            ValueAxis valueAxis =  new NumberAxis("solution viewed");
            
            BarRenderer renderer = new BarRenderer();        
            renderer.setItemURLGenerator(new StandardCategoryURLGenerator("viewChart.html?method=view","series","value")); 
            renderer.setToolTipGenerator(new StandardCategoryToolTipGenerator());
            
            Plot plot = new CategoryPlot(dataset,categoryAxis,valueAxis,renderer);
                        
            JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
            chart.setBackgroundPaint(Color.white);
                        
            // As in the daily method, nothing here writes the chart, and filename stays null
            // unless the error branch runs.
            ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
        }
        catch (NoUsageDataException nude) {
            throw nude;
        }
        catch (Exception e) {
            System.out.println("Exception - " + e.toString());
            e.printStackTrace(System.out);
            filename = "public_error_500x300.png";
        }
        return filename;
    }
    
    public static void main(String as[]) {
    }
}

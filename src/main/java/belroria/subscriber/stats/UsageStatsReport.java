/*
 * Generates a subscriber's usage report files into the member directory and tracks their freshness
 * with a '.completed' marker. generateReports fetches the recent-solutions HTML from the web
 * server's JSP and saves it. It then builds the monthly bar chart, renders its template with a
 * showPie flag and creates a pie chart for each of the twelve months, and only after that writes
 * 'OK' to the marker. areReportsCurrent treats the reports as current when the marker says 'OK'
 * and was modified within the last 24 hours, and generateReportsIfNeeded regenerates only
 * otherwise.
 */
package belroria.subscriber.stats;

import belroria.BelroRiaProperties;
import belroria.chart.UsageDataSet;
import belroria.chart.UsageReport;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.util.VelocityTemplateFilePathManager;

import java.io.File;
import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.util.SbFile;
import sb.util.SbUtilities;

public class UsageStatsReport {
	Logger _logger = LoggerFactory.getLogger(UsageStatsReport.class);
	
	String id;
    /**
     * Resolved once per report object; areReportsCurrent reads the marker from here.
     */
    File memberDir;
    public UsageStatsReport(String id) {
    	this.id = id;
    	this.memberDir = BelroRiaSubscriberManager.createMemberDirectory(id);
    }

    String jspFile = "/usage/solutions_viewed.jsp";
    String outputFileName  = "recent_solutions_viewed.html";

    public void generateReportsIfNeeded(Connection conn) throws Exception {
    	if(!areReportsCurrent()) {
    		generateReports(conn);
    	}
    }
    /**
     * Takes its connection from the configured data source and does not close it here.
     */
    public void generateReportsIfNeeded() throws Exception {
    	generateReportsIfNeeded(BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection());
    }
	public void generateReports(Connection conn) throws Exception {
		long start = System.currentTimeMillis();
		_logger.info("Creating usage charts for '" + id + "'");
		File memberDir = BelroRiaSubscriberManager.createMemberDirectory(id);

		// create the 'Recently Viewed' HTML
		String server = BelroRiaProperties.getInstance().getBelroRiaHomeURI();
	    String resource = server + jspFile + "?id=" + id;
	    // Fetched before the chart try blocks, so an exception here propagates before the marker
	    // is written.
	    String html = SbUtilities.getResourceFromWebServer(resource);
	    SbFile fileOut = new SbFile(new File(memberDir, outputFileName));
	    fileOut.setFileContents(html);
	    fileOut.writeFileOut();

	    // create the charts
	    try {
		    // Any chart or template exception is logged at info level and swallowed, so the marker
		    // below is still written and the reports count as current for a day.
		    try {
		    	// monthly bar chart
		    	UsageReport.generateBarChart_Monthly(id,conn);
		    		
		    	VelocityTemplateFilePathManager temp = VelocityTemplateFilePathManager.getInstance();
				Map<String, Object> map = new HashMap<String, Object>();
				
				map.put("id", id);
				String usageChartHtml;
				
				// TRUE only when two or more distinct books were viewed this month; passed to the
				// template as showPie.
				map.put("showPie", ifMoreThanOneBookViewedCurrentMonth(id,conn));
				usageChartHtml = temp.processTemplate("/usage/monthly_bar_chart.html", map);
				
				fileOut = new SbFile(new File(memberDir, "monthly_bar_chart.html"));
				fileOut.setFileContents(usageChartHtml);
    	        fileOut.writeFileOut();
					
		        // Month keys passed to generatePieChart_Monthly, starting with January.
		        String[] months = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" }; 
				for (int m = 0; m < months.length; m++) {
				    UsageReport.generatePieChart_Monthly(id, months[m], conn);
				}
		    }
		    catch(Exception exe) {
		    	_logger.info("Create default no usage data for: " + id);
		    }
	    } 
	    catch (Throwable e) {
	        throw e;
	    }
		
	    SbFile sFile = new SbFile(new File(memberDir, ".completed"));
	    sFile.setFileContents("OK");
	    sFile.writeFileOut();
	    _logger.info("Usage chart created: " + (System.currentTimeMillis() - start));
	}
	public boolean areReportsCurrent() throws Exception {
		File completeFile = new File(memberDir, ".completed");
		if(completeFile.exists()) {
			String contents = new SbFile(completeFile).getFileContents().toString();
			if(contents != null && contents.equals("OK")) {
		    	long now = System.currentTimeMillis();
		    	// 1000*60*60*24 = 86,400,000 ms, so a marker written 25 hours ago is stale.
		    	if(completeFile.lastModified() > now-(1000*60*60*24)) {
		    		return true;
		    	}
			}
		}
		return false;
	}
	
	private Boolean ifMoreThanOneBookViewedCurrentMonth(String id, Connection conn) throws Exception {
		UsageDataSet uds = new UsageDataSet(id,conn);
		Calendar cal = new GregorianCalendar();
		// The day and the time of day are reset, so the count starts from the start of the 1st.
		cal.set(Calendar.DAY_OF_MONTH,1);
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		// Counts distinct books viewed since midnight on the 1st.
		int count = uds.getCountDistinctBooksSince(cal.getTime());
		if(count > 1)
			return Boolean.TRUE;
		return Boolean.FALSE;
	
	}
}

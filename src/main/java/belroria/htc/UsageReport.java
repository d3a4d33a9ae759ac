/*
 * Builds a per-subscriber report of solution views by book title over a date range, then renders
 * it as an email subject and a Velocity body. The constructor does all the data loading: it finds
 * the subscriber, counts views per BOOKTITLE through findTextCodesUsed and sums them, so the later
 * getters only read that state. main drives a bulk email campaign. It builds one report per active
 * school subscriber, then adds one campaign entry per app_user email of that school.
 */
package belroria.htc;

import belroria.BookInfo;
import belroria.BookInfoManager;
import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.util.BulkEmailCampaign;
import belroria.util.VelocityTemplateClassPathManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetIterator;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.util.SbUtilities;

/** UsageReport for a school
 * 
 * 
 */
public class UsageReport {
    /**
     * Counts STATS_SOLUTIONS rows per book title for one user, joined to SOLUTIONS on problem
     * index; the parameters are the user id, then the lower and upper ENTRY_DATE bounds.
     */
    String _sqlGetTextCodes = 
        "select s.BOOKTITLE, count(*) as VIEW_COUNT "
        + " from   STATS_SOLUTIONS ss, SOLUTIONS s "        
        + " where  ss.userid = ? "
        + " and    s.problemindex = ss.PROBLEMINDEX "
        + " and    ss.ENTRY_DATE between ? and ? "
        + " group by s.BOOKTITLE ";
    
    String _emailAddress;
    int _totalViewed;
    String _id;
    String _schoolName;
    
    /**
     * One entry per book title viewed in the range, filled by the constructor; the array is empty
     * when there were no views.
     */
    ViewInfo[] _viewInfo;
    
    /**
     * Campaign title; main fills $$dateRange$$ with the start and end strings joined by " -- ".
     */
    static final String _title = 
        "Belroria Usage Report for $$dateRange$$";
    
    /**
     * Pairs a book title code with its view count and the BookInfo looked up for it; the lookup
     * runs at construction, so a failing lookup aborts the whole report constructor.
     */
    public class ViewInfo {
        BookInfo _book;
        long _viewCount;
        String _textCode;
        
        public ViewInfo(String s, long v) throws BelroRiaException {
            _textCode = s;
            _book = BookInfoManager.getInstance().getBookInfo(s);
            _viewCount = v;
        }

        public String getTextCode(){
            return _textCode;
        }
        public long getViewCount() {
            return _viewCount;
        }

        public BookInfo getBookInfo() {
            return _book;
        }
    }
    
    
    /** Usage Report
     * 
     * @param id
     * @param start
     * @param end
     * @throws BelroRiaException
     */
    public UsageReport(String id, Date start, Date end) throws BelroRiaException {
        // Any failure, including a failed subscriber or book lookup, is rethrown as
        // BelroRiaException naming the id; the connection is closed in finally and close errors
        // are ignored.
        Connection connection = null; 
        try {
            _id = id;
            SbLogger.postMessage("Creating usage report for: " + id, "usage_report");
            connection = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
            
            BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber(id);
            _schoolName = sub.getSchoolType();
            _viewInfo = findTextCodesUsed(connection,id,start,end);
            
            // The total is the sum of the per-title counts, e.g. titles with 3 and 5 views give 8;
            // it decides which template and which subject are used.
            int total = 0;
            for(int i=0;i<_viewInfo.length;i++) {
                total += _viewInfo[i].getViewCount();
            }

            _totalViewed = total;
            
            _emailAddress = sub.getResponsibleEmail();
            SbLogger.postMessage("usage report ready", "usage_report");

        }
        catch(Exception e) {
            throw new BelroRiaException(e, "Error creating usage report for '" + id + "'");
        }
        finally {
            try {
                if(connection != null)
                    connection.close();
            }
            catch(Exception ex) {                
            }
        }
    }
    
    /** Get report text.
     * 
     * @param email
     * @return
     * @throws BelroRiaException
     */
    public String getReportText(String email) throws BelroRiaException {
        // Renders the body for one recipient; the map keys are the names the templates read, and
        // email is the only value that changes per recipient.
        Connection connection = null; 
        
        String reportText;
        
        try {
            connection = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
            
            Map map = new HashMap();
            map.put("subscriber_id", _id);
            map.put("schoolName", _schoolName);
            map.put("email", email);
            map.put("viewInfo", _viewInfo);
            map.put("totalViewed", new Long(_totalViewed));
            // noViews is true only for a total of 0, while the template switch below also treats
            // exactly 1 view as no use.
            map.put("noViews", new Boolean(_totalViewed == 0));
            
            // Totals of 0 or 1 render usage_report_nouse.vm; totals of 2 or more render
            // usage_report.vm.
            if(_totalViewed < 2) {
                reportText = VelocityTemplateClassPathManager.getInstance().processTemplate("belroria/resources/velocity/usage_report_nouse.vm", map);
            }
            else
                reportText = VelocityTemplateClassPathManager.getInstance().processTemplate("belroria/resources/velocity/usage_report.vm", map);
            
            SbLogger.postMessage("usage report created for " + email, "usage_report");
        }
        catch(Exception e) {
            throw new BelroRiaException(e, "Error creating usage report for '" + _id + "'");
        }
        finally {
            try {
                if(connection != null)
                    connection.close();
            }
            catch(Exception ex) {                
            }
        }
        
        return reportText;
    }
    
    public int getTotalViewCount() {
        return _totalViewed;
    }
    
    /**
     * Uses the same below-2 threshold as getReportText and fills $$schoolName$$ and
     * $$totalViewed$$ from the map; e.g. 12 views give "12 Belroria solutions viewed for" followed
     * by the school name.
     */
    public String getEmailSubject() {
        Map map = new HashMap();
        map.put("schoolName", _schoolName);
        map.put("totalViewed", Integer.toString(getTotalViewCount()));
        String subject = null;
        if(getTotalViewCount() < 2) {
            subject = "Students at $$schoolName$$ are not yet using Belroria.com" ;
        }        
        else {
            subject = "$$totalViewed$$ Belroria solutions viewed for $$schoolName$$";
        }
        subject = SbUtilities.replaceTokens(subject, map);
        
        return subject;
    }
    
    /**
     * Each result row becomes one ViewInfo in the order the query returns them.
     */
    private ViewInfo[] findTextCodesUsed(Connection conn, String id, Date start, Date end) throws Exception {
        PreparedStatement ps = conn.prepareStatement(_sqlGetTextCodes);
        ps.setString(1, id);
        // end is bound as the lower BETWEEN bound and start as the upper, so callers pass the
        // earlier date as end, as main does.
        ps.setDate(2, new java.sql.Date(end.getTime()));
        ps.setDate(3, new java.sql.Date(start.getTime()));
        ResultSet rs = ps.executeQuery();
        List list = new ArrayList();
        while(rs.next())
            list.add(new ViewInfo(rs.getString(1), rs.getInt(2)));
        
        return (ViewInfo[]) list.toArray(new ViewInfo[0]);
    }

    public String getEmailAddress() {
        return _emailAddress;
    }
    
    
    /**
     * Builds one bulk email campaign of usage reports and exits the JVM when done; an exception
     * outside the per-school loop is only logged, and System.exit is then not reached.
     */
    public static void main(String args[]) {
        try {
            SbLogger.addLogListener(new SbLoggerListenerImplVerbose());
            
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Calendar calNow = new GregorianCalendar();
            // start is today's date and end is a fixed parsed date, both as yyyy-MM-dd; both
            // strings also go into the title and the campaign id, usage_ followed by start, a dash
            // and end.
            String start = df.format(calNow.getTime());
            
            calNow.setTime(df.parse("2005-7-1"));
            String end = df.format(calNow.getTime());
            
            Date startDate = SbUtilities.getDate(start);
            Date endDate = SbUtilities.getDate(end);
            
            
            String title = SbUtilities.replaceSubString(_title, "$$dateRange$$", start + " -- " + end);
            String cid  = "usage_" + start + "-" + end;
            BulkEmailCampaign campaign = BulkEmailCampaign.createBulkEmailCampaign(cid, title, title, "");         
            
            String sqlEmails = "select email from app_user where school_id = ? order by email";
            
            Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
            // One prepared statement is reused for every school; only the school id is rebound
            // each time.
            PreparedStatement ps = conn.prepareStatement(sqlEmails);
            
            // Selects active, unexpired 'ST' subscribers that have an htc_school row, giving each
            // subscriber id with its school id.
            SbRecordSet rs =  BelroRiaProperties.getInstance().getDataSourceObject().
                getSbDBConnection().
                    createRecordSet("", "Select s.id, h.school_id " +
                    		" from SUBSCRIBERS s, htc_school h " +
                    		" where s.type = 'ST' " +
                    		" and s.status = 'A' " +
                    		" and s.date_expire > now() " +
                    		" and h.subscriber_id = s.id " +
                    		" order by s.responsible_email" );
            SbRecordSetIterator rsIter = new SbRecordSetIterator(rs);
            SbRecordSetRow row;
            Map map = new HashMap();
            
            UsageReport ur;
            while(rsIter.hasNext()) {
                row = rsIter.nextRow();
                String id = row.getString("id");
                int schoolId = SbUtilities.getInt(row.getString("school_id"));
                try  {
                    // A failing report is logged and only that school is skipped; subject and body
                    // are rebuilt for every recipient because the body carries the recipient's
                    // email.
                    ur = new UsageReport(id, startDate, endDate);
                
                    ps.setInt(1, schoolId);
                    ResultSet rsEmails = ps.executeQuery();
                    while(rsEmails.next()) {
                        String email = rsEmails.getString(1);
                        campaign.addEntry(email, ur.getEmailSubject(), ur.getReportText(email));
                    }
                }
                catch(BelroRiaException hme) {
                    SbLogger.postMessage("Error creating report for '" + id + "'", "error", hme);
                }
            }
            
            SbLogger.postMessage("Usage reports created", "usage_report");
            SbLogger.postMessage("email campaign: " + cid);
            
            System.exit(0);
        }
        catch(Exception e) {
            SbLogger.postMessage(e);
        }
    }
}

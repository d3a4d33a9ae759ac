/*
 * Reads a subscriber's solution-view counts from solution_textcode_stats and returns them as
 * SolutionTextcodeStat rows in one of three forms: summed per month, per textcode per month, or
 * the top N textcodes over a range plus one 'other' row; it also maps textcodes to names from
 * BOOKINFO. The monthly methods call buildQueryString to repeat one SELECT per month joined by
 * UNION. The first prepareQuery then binds four parameters per copy in the same month order, so
 * the SQL and the binding loop must stay in step. Each public method takes a pooled connection,
 * logs and swallows any exception, and releases the result set, statement and connection in
 * finally.
 */
package belroria.subscriber.stats;

import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolutionTextcodeStatsDao {

    private static final Logger logger = LoggerFactory.getLogger(SolutionTextcodeStatsDao.class);
    
    /**
     * Given a subscriber ID, return a list of the total solution views for each month
     * in the given date range.
     * 
     * @param subscriberId 
     * @param beginCal  begin date
     * @param endCal    end date
     * @return a list of the total solution views per month
     */
    public List<SolutionTextcodeStat> getMonthlyStatsForSubscriber(
                            String subscriberId, Calendar beginCal, Calendar endCal) {
        // Compares full instants; equal calendars pass and yield a single month.
        if (beginCal.after(endCal)) {
            throw new IllegalArgumentException("endCal cannot be before beginCal");
        }
        Connection          conn = null;
        PreparedStatement   ps = null;
        ResultSet           rs = null;
        List<SolutionTextcodeStat>    l = null;
        try {
            conn = HMConnectionPool.getConnection();
            if (logger.isDebugEnabled()) {
                String version = conn.getMetaData().getDriverVersion();
                String name = conn.getMetaData().getDriverName();
                logger.debug("+++ driver info: name, version: " + name + ", " + version);
            }
            // Expands to one query copy per calendar month, from beginCal's month to endCal's
            // month inclusive.
            ps = prepareQuery(subscriberId, beginCal, endCal, conn, USAGE_FOR_DATE_RANGE_QUERY);
            if (logger.isDebugEnabled()) logger.debug("+++ getMonthlyStatsForSubscriber(): ps: " + ps.toString());
            rs = ps.executeQuery();
            // Created only after the query runs, so a failure before this point returns null,
            // while a failure during iteration returns the rows read so far.
            l = new ArrayList<SolutionTextcodeStat>(12);
            while (rs.next()) {
                // Columns are subscriber, month label and total; the fixed textcode 'all' marks a
                // total across every textcode. A month with no rows produces no element rather
                // than a zero.
                l.add(new SolutionTextcodeStat(rs.getString(1), "all", rs.getString(2), rs.getInt(3)));
            }
        } catch (Exception e) {
            logger.error("*** subscriberId: " + subscriberId,e);
        } finally {
            SqlUtilities.releaseResources(rs,ps,conn);
        }
        return l;
    }    
    
    /**
     * Given a subscriber ID, return a list of the solution views per textcode for each month
     * in the given date range.
     * 
     * @param subscriberId
     * @param beginCal  begin date
     * @param endCal    end date
     * @return a list of the solution views per textcode per month
     */
    public List<SolutionTextcodeStat> getMonthlyStatsByTextcodeForSubscriber(
                            String subscriberId, Calendar beginCal, Calendar endCal) {
        if (beginCal.after(endCal)) {
            throw new IllegalArgumentException("endCal must be after beginCal");
        }
        
        Connection          conn = null;
        PreparedStatement   ps = null;
        ResultSet           rs = null;
        List<SolutionTextcodeStat>    l = null;
        try {
            conn = HMConnectionPool.getConnection();
            if (logger.isDebugEnabled()) {
                String version = conn.getMetaData().getDriverVersion();
                String name = conn.getMetaData().getDriverName();
                logger.debug("+++ driver info: name, version: " + name + ", " + version);
            }
            // Same monthly expansion, but each copy groups by textcode, giving one row per
            // textcode per month.
            ps = prepareQuery(subscriberId, beginCal, endCal, conn, USAGE_BY_TEXTCODE_FOR_DATE_RANGE_QUERY);
            if (logger.isDebugEnabled()) logger.debug("+++ getMonthlyStatsByTextcodeForSubscriber(): ps: " + ps.toString());
            rs = ps.executeQuery();
            l = new ArrayList<SolutionTextcodeStat>(500);
            while (rs.next()) {
                // Columns are subscriber, textcode, month label and summed view count.
                l.add(new SolutionTextcodeStat(rs.getString(1), rs.getString(2),
                                               rs.getString(3), rs.getInt(4)));
            }
        } catch (Exception e) {
            logger.error("*** subscriberId: " + subscriberId,e);
        } finally {
            SqlUtilities.releaseResources(rs,ps,conn);
        }
        return l;
    }
    
    /**
     * Given a subscriber ID and an integer, return a list of the top N textcode usage statistics
     * for the given timeframe for a subscriber.
     * 
     * @param subscriberId
     * @param topN  specifies top "N" count for stats to return
     * @param beginCal  begin date
     * @param endCal    end date
     * @return a list of the statistics request
     */
    public List<SolutionTextcodeStat> getTopStatsByTextcodeForSubscriber(
                            String subscriberId, int topN,
                            Calendar beginCal, Calendar endCal) {
        if (beginCal.after(endCal)) {
            throw new IllegalArgumentException("endCal must be after beginCal");
        }
        
        Connection          conn = null;
        PreparedStatement   ps = null;
        ResultSet           rs = null;
        List<SolutionTextcodeStat>    l = null;
        try {
            conn = HMConnectionPool.getConnection();
            if (logger.isDebugEnabled()) {
                String version = conn.getMetaData().getDriverVersion();
                String name = conn.getMetaData().getDriverName();
                logger.debug("+++ driver info: name, version: " + name + ", " + version);
            }
            // The range is queried as a whole here, not month by month, so the entry-date column
            // of every row carries beginCal's date.
            ps = prepareQuery(subscriberId, topN, beginCal, endCal, conn,
                              TOP_USAGE_BY_TEXTCODE_FOR_DATE_RANGE_QUERY, false);
            if (logger.isDebugEnabled())
                logger.debug("+++ getMonthlyStatsByTextcodeForSubscriber(): ps: " + ps.toString());
            rs = ps.executeQuery();
            l = new ArrayList<SolutionTextcodeStat>(500);
            while (rs.next()) {
                l.add(new SolutionTextcodeStat(rs.getString(1), rs.getString(2),
                                               rs.getString(3), rs.getInt(4)));
            }
            
            // Passes null for the connection so the first result set and statement are closed
            // while the same connection serves the remainder query.
            SqlUtilities.releaseResources(rs,ps,null);
            
            // Now gather up the leftover ones...
            ps = prepareQuery(subscriberId, topN, beginCal, endCal, conn,
                              REMAINDER_USAGE_FOR_DATE_RANGE_QUERY, true);
            if (logger.isDebugEnabled())
                logger.debug("+++ getMonthlyStatsByTextcodeForSubscriber(): ps: " + ps.toString());
            rs = ps.executeQuery();
            // Adds at most one row: the remainder query skips the first topN textcodes and folds
            // the rest into a single row whose textcode reads 'other (k)', where k counts the
            // skipped-past textcodes. For example, 14 textcodes with topN 10 give ten rows plus
            // 'other (4)'. When topN covers every textcode the grouped subquery is empty and
            // nothing is appended.
            while (rs.next()) {
                l.add(new SolutionTextcodeStat(rs.getString(1), rs.getString(2),
                                               rs.getString(3), rs.getInt(4)));
            }
        } catch (Exception e) {
            // A failure in the remainder query still returns the top-N rows already collected.
            logger.error("*** subscriberId: " + subscriberId,e);
        } finally {
            SqlUtilities.releaseResources(rs,ps,conn);
        }
        return l;
    }
    
    /**
     * Return a map of textcode keys and their corresponding text name values.
     * 
     * @param textcodes a list of solution textcode usage statistics
     * @return  a map of textcode keys and their corresponding text name values
     */
    public Map<String,String> getTextnamesForTextcodes(List<SolutionTextcodeStat> textcodes) {
    
        // Rejects empty input because the IN list needs at least one placeholder.
        if (textcodes == null || textcodes.size() < 1) {
            throw new IllegalArgumentException("List of textcodes cannot be null or empty");
        }
        Connection          conn = null;
        PreparedStatement   ps = null;
        ResultSet           rs = null;
        // Textcodes with no BOOKINFO row are absent from the map, and duplicate textcodes in the
        // input collapse to one key.
        Map<String,String>  m = new HashMap<String,String>(textcodes.size());
        try {
            conn = HMConnectionPool.getConnection();
            ps = prepareTextnameQuery(textcodes, conn);
            
            rs = ps.executeQuery();
            while (rs.next()) {
                m.put(rs.getString(1), rs.getString(2));
            }
            if (logger.isDebugEnabled()) logger.debug("+++ textnamesMap: " + m);
        } catch (Exception e) {
            // On failure the map holds whatever rows were read, possibly none; the result is never
            // null.
            logger.error("textcodes: " + textcodes,e);
        } finally {
            SqlUtilities.releaseResources(rs,ps,conn);
        }
        return m;        
    }

    /**
     * Builds 'in (?', then one ', ?' per extra stat, then ')', so three stats give in (?, ?, ?);
     * it then binds each stat's textcode in list order.
     */
    private PreparedStatement prepareTextnameQuery(List<SolutionTextcodeStat> textcodes,
            								Connection conn) throws Exception {
        StringBuilder   sb = new StringBuilder();
        sb.append(TEXTNAME_QUERY_BEGIN);
        if (textcodes.size() > 1) {
            for (int i = 1; i < textcodes.size(); i++) {
                sb.append(TEXTNAME_QUERY_MID);
            }
        }
        sb.append(TEXTNAME_QUERY_END);
        PreparedStatement ps = conn.prepareStatement(sb.toString());
        int arg = 1;
        for (SolutionTextcodeStat stat : textcodes) {
            ps.setString(arg++,stat.getTextcode());
        }
        if (logger.isDebugEnabled()) logger.debug("+++ textname PS: " + ps.toString());
        return ps;
    }
    
    /**
     * Turns the two calendars into a run of month windows and binds them onto the UNION query.
     * Months are counted on one scale: from November of one year (MONTH 10) to February of the
     * next (MONTH 1), endMonth becomes 1 + 12 = 13 and the loop runs idx 10 to 13, four months.
     * Only the month and year of the inputs matter, because each window runs from the 1st to the
     * last day of its month.
     */
    private PreparedStatement prepareQuery(String subscriberId, Calendar beginCal, Calendar endCal,
                                           Connection conn, String query) throws Exception {
        int beginMonth = beginCal.get(Calendar.MONTH);
        int beginYear = beginCal.get(Calendar.YEAR);
        int endMonth = endCal.get(Calendar.MONTH);
        int endYear = endCal.get(Calendar.YEAR);
        int lastMonth = 0;
        if (beginYear != endYear) {
            endMonth += 12 * (endYear - beginYear);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("+++ prepareQuery(): beginMonth, beginYear, endMonth, endYear, lastMonth: " +
                         beginMonth + ", " + beginYear + ", " + endMonth + ", " +
                         endYear + ", " + lastMonth);
        }
        String sql = buildQueryString(beginMonth,endMonth,query);
        if (logger.isDebugEnabled()) logger.debug("+++ prepareQuery(): sql: " + sql);
        // The first window starts on the 1st of beginCal's month, whatever day beginCal holds.
        Calendar begMonthCal = (Calendar)beginCal.clone();
        begMonthCal.set(Calendar.DAY_OF_MONTH,1);
        // Finds the window end by moving to the 1st of the next month and stepping back one day
        // through DAY_OF_YEAR, so a September window ends on September 30. Month 12 and day 0 rely
        // on the calendar's lenient rollover.
        Calendar endMonthCal = (Calendar)beginCal.clone();
        endMonthCal.set(Calendar.MONTH,begMonthCal.get(Calendar.MONTH)+1);
        endMonthCal.set(Calendar.DAY_OF_MONTH,1);
        endMonthCal.set(Calendar.DAY_OF_YEAR,endMonthCal.get(Calendar.DAY_OF_YEAR)-1);
        // Only the date part is sent, so the time of day carried over from beginCal never reaches
        // the query.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        
        PreparedStatement ps = conn.prepareStatement(sql);
        int arg = 1;
        // One iteration per UNION copy, binding that copy's placeholders in order: month label
        // (the window start), subscriber, window start, window end.
        for (int idx = beginMonth; idx <= endMonth; idx++) {
            String beginDateStr = df.format(begMonthCal.getTime());
            String endDateStr = df.format(endMonthCal.getTime());
            if (logger.isDebugEnabled()) {
                logger.debug("+++ prepareQuery(): beginDateStr, endDateStr: " + beginDateStr + ", " + endDateStr); 
            }
            ps.setString(arg++, beginDateStr);
            ps.setString(arg++, subscriberId);
            ps.setString(arg++, beginDateStr);
            ps.setString(arg++, endDateStr);
            
            // Nothing advances after the last window. Otherwise the window moves to the next
            // month, wrapping December (11) to January (0) and raising the year of both calendars.
            if (idx < endMonth) {
                int month = begMonthCal.get(Calendar.MONTH) + 1;
                if (month > 11) {
                    month = 0;
                    begMonthCal.set(Calendar.YEAR, begMonthCal.get(Calendar.YEAR) + 1);
                    endMonthCal.set(Calendar.YEAR, begMonthCal.get(Calendar.YEAR));
                }
                begMonthCal.set(Calendar.MONTH,month);
                
                // Recomputes the last day for the new month with the same next-month-minus-one-day
                // step.
                endMonthCal.set(Calendar.MONTH,month+1);
                endMonthCal.set(Calendar.DAY_OF_MONTH,1);
                endMonthCal.set(Calendar.DAY_OF_YEAR,endMonthCal.get(Calendar.DAY_OF_YEAR)-1);
            }
        }                
        return ps;
    }
    
    /**
     * Variant for the top-N and remainder queries, using one window from beginCal to endCal with
     * their exact days rather than month boundaries. It binds five parameters (label, subscriber,
     * begin, end, topN). When doRemainder is true it binds the same five again for the remainder
     * query's second subquery, ten in all.
     */
    private PreparedStatement prepareQuery(String subscriberId, int topN, Calendar beginCal, Calendar endCal,
            Connection conn, String query, boolean doRemainder) throws Exception {
        int beginMonth = beginCal.get(Calendar.MONTH);
        int beginYear = beginCal.get(Calendar.YEAR);
        int endMonth = endCal.get(Calendar.MONTH);
        int endYear = endCal.get(Calendar.YEAR);
        int lastMonth = 0;
        if (beginYear != endYear) {
            endMonth += 12 * (endYear - beginYear);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("+++ prepareQuery(): beginMonth, beginYear, endMonth, endYear, lastMonth: " +
                    beginMonth + ", " + beginYear + ", " + endMonth + ", " +
                    endYear + ", " + lastMonth);
        }
        if (logger.isDebugEnabled()) logger.debug("+++ prepareQuery(): sql: " + query);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        PreparedStatement ps = conn.prepareStatement(query);
        int arg = 1;
        String beginDateStr = df.format(beginCal.getTime());
        String endDateStr = df.format(endCal.getTime());
        
        if (logger.isDebugEnabled()) {
        	logger.debug("+++ prepareQuery(): beginDateStr, endDateStr: " + beginDateStr + ", " + endDateStr); 
        }
        ps.setString(arg++, beginDateStr);
        ps.setString(arg++, subscriberId);
        ps.setString(arg++, beginDateStr);
        ps.setString(arg++, endDateStr);
        ps.setInt(arg++, topN);
        
        // If doing remainder query, need to include additional args
        if (doRemainder) {
            ps.setString(arg++, beginDateStr);
            ps.setString(arg++, subscriberId);
            ps.setString(arg++, beginDateStr);
            ps.setString(arg++, endDateStr);
            ps.setInt(arg, topN);
        }

        return ps;
    }

    // *****
    // ***** Inner Classes
    // *****
    
    public class SolutionTextcodeStat {
        private String      subscriberId;
        /**
         * A real textcode, the literal 'all' for monthly totals, or 'other (k)' for the remainder
         * row.
         */
        private String      textcode;
        /**
         * The label selected as entry_date: the first day of the month for the monthly queries, or
         * beginCal's date for the top-N and remainder rows.
         */
        private String      entryDate;
        private Integer     count;
        
        /**
         * Package-private on a non-static inner class, so rows are created by the DAO's own
         * methods.
         */
        SolutionTextcodeStat(String id, String code, String entryDate, int count) {
            this.subscriberId = id;
            this.textcode = code;
            this.entryDate = entryDate;
            this.count = new Integer(count);
        }

        public String getSubscriberId() {
            return subscriberId;
        }

        public String getTextcode() {
            return textcode;
        }

        public String getEntryDate() {
            return entryDate;
        }

        public Integer getCount() {
            return count;
        }
        
        @Override
        public String toString() {
            StringBuilder   sb = new StringBuilder(100);
            sb.append("subscriberId: ").append(getSubscriberId()).append("\n");
            sb.append("textcode    : ").append(getTextcode()).append("\n");
            sb.append("entryDate   : ").append(getEntryDate()).append("\n");
            sb.append("count       : ").append(getCount());
            return sb.toString();
        }
    }

    // *****
    // ***** Private Methods
    // *****

    private String buildQueryString(int beginMonth, int endMonth, String query) {
        // Sizes the buffer at 500 characters per copy, then appends the query once per month index
        // with UNION between copies; beginMonth 10 to endMonth 13 gives four copies and three
        // UNIONs. UNION drops identical rows, but rows from different months differ in their
        // entry-date label.
        StringBuilder   sb = new StringBuilder(500 * (endMonth + 1 - beginMonth));
        for (int idx = beginMonth; idx <= endMonth; idx++) {
            sb.append(query);
            if (idx < endMonth) {
                sb.append(UNION);
            }
        }
        return sb.toString();
    }

    // Simple test to exercise general functionality
    public static void main(String[] args) {
        // Runs the three range queries for one subscriber, from the 1st of September to the last
        // day of October of the current year, and prints each row.
        SolutionTextcodeStatsDao sd = new SolutionTextcodeStatsDao();
        Calendar bc = new GregorianCalendar();
        bc.set(Calendar.MONTH, Calendar.SEPTEMBER);
        bc.set(Calendar.DAY_OF_MONTH, 1);
        Calendar ec = new GregorianCalendar();
        ec.set(Calendar.MONTH, Calendar.NOVEMBER);
        ec.set(Calendar.DAY_OF_MONTH, 1);
        // Steps back one day from the 1st of November so the range ends on October 31.
        ec.set(Calendar.DAY_OF_YEAR,ec.get(Calendar.DAY_OF_YEAR)-1);
        try {
            List<SolutionTextcodeStat> l = sd.getMonthlyStatsForSubscriber("la8880", bc, ec);
            for (SolutionTextcodeStat s : l) {
                System.out.println(s.toString());
            }
            System.out.println("===========");
            List<SolutionTextcodeStat> lt = sd.getMonthlyStatsByTextcodeForSubscriber("la8880", bc, ec);
            for (SolutionTextcodeStat s : lt) {
                System.out.println(s.toString());
            } 
            System.out.println("===========");
            List<SolutionTextcodeStat> ltn = sd.getTopStatsByTextcodeForSubscriber("la8880", 10, bc, ec);
            for (SolutionTextcodeStat s : ltn) {
                System.out.println(s.toString());
            } 
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
        }
    }
    
    /**
     * The inner query totals each textcode and the outer query sums those totals per subscriber.
     * Placeholders are month label, subscriber, begin and end.
     */
    private static String USAGE_FOR_DATE_RANGE_QUERY;
    
    static {
        USAGE_FOR_DATE_RANGE_QUERY = "select a.subscriber_id, ? as entry_date, " +
                                     "sum(a.total) " +
                                     "from ( select t1.subscriber_id, " + 
                                     "t1.textcode, sum(t1.view_count) as total " +
                                     "from solution_textcode_stats t1 " + 
                                     "where t1.subscriber_id = ? and t1.entry_date between ? and ? " +
                                     "group by t1.subscriber_id, t1.textcode " + 
                                     ") a group by a.subscriber_id";
    }
    
    private static String USAGE_BY_TEXTCODE_FOR_DATE_RANGE_QUERY;

    static {
        USAGE_BY_TEXTCODE_FOR_DATE_RANGE_QUERY =
                                     "select t1.subscriber_id, " + 
                                     "t1.textcode, ? as entry_date, sum(t1.view_count) as total from solution_textcode_stats t1 " +
                                     "where t1.subscriber_id = ? " +
                                     "and t1.entry_date between ? and ? " +
                                     "group by t1.subscriber_id, t1.textcode";
    }

    private static String TOP_USAGE_BY_TEXTCODE_FOR_DATE_RANGE_QUERY;

    static {
    	// 'limit ?' takes topN as the fifth parameter, after the same four that the unlimited
    	// query uses.
    	TOP_USAGE_BY_TEXTCODE_FOR_DATE_RANGE_QUERY =
    		"select t1.subscriber_id, " + 
            "t1.textcode, ? as entry_date, sum(t1.view_count) as total from solution_textcode_stats t1 " +
            "where t1.subscriber_id = ? " +
            "and t1.entry_date between ? and ? " +
            "group by t1.subscriber_id, t1.textcode " +
            "order by total desc " +
            "limit ?";
    }

    private static String REMAINDER_USAGE_FOR_DATE_RANGE_QUERY;
    
    static {
        // Placeholders 1–5 feed subquery a and 6–10 feed subquery b; each uses 'limit ?, 999999'
        // to skip the first topN textcodes by total. a is summed into one total (aa), b is counted
        // (bb), and the cross join of those one-row results yields the 'other (k)' row.
        REMAINDER_USAGE_FOR_DATE_RANGE_QUERY =
                "select aa.subscriber_id, concat('other (', bb.num, ')') as textcode, aa.entry_date, aa.total " +
                "from " +
                "(select a.subscriber_id, a.entry_date as entry_date, sum(a.total) as total " +
                " from  " +
                "(select t1.subscriber_id, t1.textcode, ? as entry_date, sum(t1.view_count) as total " +  
                "  from solution_textcode_stats t1 " +    
                "  where t1.subscriber_id = ? " +
                "  and t1.entry_date between ? and ? " +
                "  group by t1.subscriber_id, t1.textcode " +
                "  order by total desc " +
                "  limit ?, 999999) as a " + 
                " group by subscriber_id) as aa, " +
                "(select count(distinct b.textcode) as num " +
                " from   " +
                "(select t1.subscriber_id, t1.textcode, ? as entry_date, sum(t1.view_count) as total " + 
                "   from solution_textcode_stats t1 " +
                "   where t1.subscriber_id = ? " +   
                "   and t1.entry_date between ? and ? " +
                "   group by t1.subscriber_id, t1.textcode " +
                "   order by total desc " +
                "   limit ?, 999999) as b) as bb";
    }
    
    /**
     * Separator that buildQueryString inserts between monthly copies.
     */
    private static String UNION = " union ";
    
    private static String TEXTNAME_QUERY_BEGIN = "select textcode, textname from " +
                                                 "BOOKINFO where textcode in (?";
    private static String TEXTNAME_QUERY_MID   = ", ?";
    private static String TEXTNAME_QUERY_END   = ")";
}

package belroria.chart;

import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The solution views of one subscriber (STATS_SOLUTIONS, one row per view), counted per book over
 * the ranges of its data points. The connection is the caller's and is not closed here.
 */
public class UsageDataSet {

    /** Views per book (SOLUTIONS.BOOKTITLE is the textcode) between two times, both inclusive. */
    static final String RANGE_QUERY =
        "select s.BOOKTITLE, b.TEXTNAME, count(*) as HIT_COUNT "
        + " from   STATS_SOLUTIONS ss "
        + " join   SOLUTIONS s on s.PROBLEMINDEX = ss.PROBLEMINDEX "
        + " left join BOOKINFO b on b.TEXTCODE = s.BOOKTITLE "
        + " where  ss.USERID = ? "
        + " and    ss.ENTRY_DATE between ? and ? "
        + " group by s.BOOKTITLE, b.TEXTNAME "
        + " order by s.BOOKTITLE";

    static final String DISTINCT_BOOKS_QUERY =
        "select count(distinct s.BOOKTITLE) "
        + " from   STATS_SOLUTIONS ss, SOLUTIONS s "
        + " where  ss.USERID = ? "
        + " and    s.PROBLEMINDEX = ss.PROBLEMINDEX "
        + " and    ss.ENTRY_DATE >= ?";

    String _id;
    Connection _conn;
    DataPoint[] _dataPoints;

    public UsageDataSet(String id, Connection conn) {
        _id = id;
        _conn = conn;
    }

    public DataPoint[] getDataPoints() {
        return _dataPoints;
    }

    public void setDataPoints(DataPoint[] dataPoints) {
        _dataPoints = dataPoints;
    }

    /**
     * Fills the point's data with one UsageData per book viewed between its start and end (the
     * title is the book's name, or its textcode when BOOKINFO has none) and its count with the
     * total of their views. Returns the data.
     */
    public List getDataByRange(DataPoint dp) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = _conn.prepareStatement(RANGE_QUERY);
            ps.setString(1, _id);
            ps.setTimestamp(2, new Timestamp(dp.start.getTime()));
            ps.setTimestamp(3, new Timestamp(dp.end.getTime()));
            rs = ps.executeQuery();
            List list = new ArrayList();
            int count = 0;
            while (rs.next()) {
                String textcode = rs.getString(1);
                String title = rs.getString(2);
                long hits = rs.getLong(3);
                list.add(new UsageData(title != null ? title : textcode, textcode, hits));
                count += hits;
            }
            dp.data = list;
            dp.count = count;
            return list;
        } finally {
            SqlUtilities.releaseResources(rs, ps, null);
        }
    }

    /** The number of different books this subscriber viewed solutions of since the given time. */
    public int getCountDistinctBooksSince(Date since) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = _conn.prepareStatement(DISTINCT_BOOKS_QUERY);
            ps.setString(1, _id);
            ps.setTimestamp(2, new Timestamp(since.getTime()));
            rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        } finally {
            SqlUtilities.releaseResources(rs, ps, null);
        }
    }
}

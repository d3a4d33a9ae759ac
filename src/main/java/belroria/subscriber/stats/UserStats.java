/*
 * Loads one subscriber's solution-view statistics for a date range and turns the rows into a list
 * of SolutionStat entries. The query sorts rows by book, chapter, section, problem set, page and
 * problem number, and the grouping below relies on that order. When uniqueValuesOnly is set,
 * repeated titles are blanked and consecutive rows of the same problem set fold into one entry.
 */
package belroria.subscriber.stats;

import belroria.BelroRiaProperties;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.LoggerFactory;

public class UserStats implements Serializable {
	private static final long serialVersionUID = -8808902553373411631L;

	List<SolutionStat> _stats;

	public UserStats(String id, boolean uniqueValuesOnly, Calendar beginCal,
			Calendar endCal) throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection()
					.getConnection();

			String sql = STATS_QUERY;
			
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, id);

			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			String dateBegin = format.format(beginCal.getTime());
			// Both bounds become yyyy-MM-dd strings, so any time of day in the calendars is
			// dropped.
			String dateEnd = format.format(endCal.getTime());

			stmt.setString(2, dateBegin);
			stmt.setString(3, dateEnd);
			rs = stmt.executeQuery();

			_stats = new ArrayList<SolutionStat>();
			SolutionStat st = null;

			String lastBt = "";
			String lastChap = "";
			String lastSect = "";
			String lastPs = "";

			boolean uniqit = uniqueValuesOnly;

			SolutionStat psSolStat = null;

			while (rs.next()) {
				String bt = rs.getString(2);

				if (uniqit && bt.equals(lastBt)) {
					bt = "";
				} else {
					// A new book clears the remembered chapter and problem set, so a chapter title
					// repeated under a different book is printed again. The lower levels reset the
					// same way.
					lastBt = bt;
					lastChap = "";
					lastPs = "";
				}

				String ct = rs.getString(3);

				if (uniqit && ct.equals(lastChap)) {
					ct = "";
				} else {
					lastChap = ct;
					lastSect = "";
					lastPs = "";
				}

				String sectt = rs.getString(4);
				if (uniqit && sectt.equals(lastSect)) {
					sectt = "";
				} else {
					lastSect = sectt;
					lastPs = "";
				}

				String ps = rs.getString(5);
				// Blank or null problem sets are reported as Unspecified, so ps is never empty
				// below.
				if (ps == null || ps.length() == 0) {
					ps = "Unspecified";
				}
				st = null;

				String pn = rs.getString(6);

				int viewCount = rs.getInt(8);
				// With uniqueValuesOnly, the first row always starts an entry because lastPs is
				// still empty, and later rows of the same set reuse psSolStat. Example: rows for
				// problems 3 (2 views) and 4 (5 views) of one set give one entry whose list is
				// 3(2), 4(5).
				if (!uniqit || ps == null || ps.length() <= 0
						|| !ps.equals(lastPs)) {
					st = new SolutionStat(rs.getString(1), bt, ct, sectt, ps,
							pn, rs.getInt(7), viewCount);
					lastPs = ps;
					psSolStat = st;
					_stats.add(st);
				}

				psSolStat.getListOfProblems().add(pn + "(" + viewCount + ")");

			}
		} catch (Exception e) {
			// Errors are logged, not thrown. _stats stays null if the failure comes before it is
			// assigned, or otherwise holds the entries built so far.
			LoggerFactory.getLogger(getClass()).info("Error creating UserStat", e);
		} finally {
			try {
				rs.close();
			} catch (Exception ex) {
			}
			try {
				stmt.close();
			} catch (Exception ex) {
			}
		}
	}

	public List<SolutionStat> getStats() {
		return _stats;
	}

	private static final String STATS_QUERY = "SELECT SPS.PROBLEMINDEX, S.BOOKTITLE, S.CHAPTERTITLE, S.SECTIONTITLE, S.PROBLEMSET,"
			+ "      S.PROBLEMNUMBER, S.PAGENUMBER, SPS.VIEW_COUNT AS VIEW_COUNT, "
			+ "      CAST(S.PROBLEMNUMBER AS UNSIGNED) as PROBLEMNUMBER_INT"
			+ "  FROM  solution_problemindex_stats SPS, SOLUTIONS S"
			+ "  WHERE SPS.SUBSCRIBER_ID = ?"
			+ "   AND SPS.ENTRY_DATE between ? and ?"
			+ "   AND S.PROBLEMINDEX = SPS.PROBLEMINDEX"
			+ "  ORDER BY S.BOOKTITLE, S.CHAPTERTITLE, S.SECTIONTITLE, S.PROBLEMSET, S.PAGENUMBER, PROBLEMNUMBER_INT, S.PROBLEMNUMBER";

}

/*
 * Generates usage reports for a chosen set of subscribers, and does all of its work inside the
 * constructor. The constructor selects subscriber IDs with one of two queries. For each ID it
 * builds a UsageStatsReport and calls generateReportsIfNeeded with the same open connection, which
 * it closes at the end. main reads the -only_new option and exits with status 1 on any failure.
 */
package belroria.subscriber.stats;

import belroria.BelroRiaProperties;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.util.SbUtilities;

public class UsageStatsWriter {

	Logger _logger = LoggerFactory.getLogger(UsageStatsWriter.class);

	public UsageStatsWriter(String server, boolean onlyNew) throws Exception {
		String sql = "";
		// By default the query selects every subscriber with status 'A' and an expiry date in the
		// future. With onlyNew it selects distinct subscribers that have STATS_SOLUTIONS entries
		// from the last 24 hours, leaving out IDs that start with encarta.
		if (!onlyNew) {
			sql = "SELECT ID FROM SUBSCRIBERS WHERE STATUS = 'A' AND DATE_EXPIRE > now() ORDER BY ID";
		} else {
			sql = "select distinct s.ID"
					+ "\t"
					+ "from SUBSCRIBERS s, STATS_SOLUTIONS ss "
					+ " where  s.ID = ss.USERID  and s.ID not like 'encarta%'  and  ss.ENTRY_DATE > DATE_ADD(now(), INTERVAL -1 DAY) "
					+ " order by s.ID";			
		}

		long startTime = System.currentTimeMillis();
		Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);

			UsageStatsReport usr;

			while (rs.next()) {
				String id = null;
				
				id = rs.getString("id");
				usr = new UsageStatsReport(id);
				usr.generateReportsIfNeeded(conn);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				conn.close();
			} catch (Exception ex) {
			}
		}

	}

	public static void main(String[] args) {
		try {
			SbUtilities.addOptions(args);

			String server = SbUtilities.getOption("http://localhost:8081",
					"-server");
			
			boolean onlyNew = SbUtilities.getBoolean(SbUtilities.getOption("false", "-only_new"));

			System.out.println("Writing User Usage Reports (server=" + server
					+ ")");

			new UsageStatsWriter(server, onlyNew);

			System.out.println("Complete");
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		// Exits with status 0 after a successful run.
		System.exit(0);
	}
}

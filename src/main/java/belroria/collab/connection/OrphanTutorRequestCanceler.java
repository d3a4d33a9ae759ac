/*
 * Runs a background thread that deactivates tutor requests left active too long. Every 15 minutes
 * it sets active to 0 on active rows whose age in whole minutes exceeds
 * TutorConnectionManager.MAX_ACTIVE_REQUEST_TIME. The loop ends after setBreakFlag(true) is seen
 * or after any exception.
 */
package belroria.collab.connection;

import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OrphanTutorRequestCanceler extends Thread {
	/**
	 * Volatile so a flag set by another thread is seen here; it is checked only between passes,
	 * after the sleep.
	 */
	volatile boolean breakFlag = false;

	static Logger __logger = LoggerFactory
			.getLogger(OrphanTutorRequestCanceler.class);
	static int WAIT_TIME_QUERY = 1000 * 60 * 15; // 15 minutes

	public OrphanTutorRequestCanceler() {
		setName("OrphanTutorRequestCanceler");
	}

	public void setBreakFlag(boolean yn) {
		this.breakFlag = yn;
	}
	
	@Override
	public void run() {

		/*
		 * get canceled when: + active = 1 + max time exceeded
		 */
		String sql = "update RT_TUTOR_REQUEST "
				+ " set active = 0 "
				+ " where active = 1 "
				+ " and floor(time_to_sec(timediff(now(), request_time))/60) > "
				+ TutorConnectionManager.MAX_ACTIVE_REQUEST_TIME;

		Connection conn = null;
		Statement stmt = null;
		while (breakFlag == false) {
			conn = null;
			stmt = null;
			try {
				__logger.debug("Canceling orhpaned tutor requests");
				conn = HMConnectionPool.getConnection();
				stmt = conn.createStatement();

				int cnt = stmt.executeUpdate(sql);
				if (cnt > 0) {
					__logger.info("OrphanTutorRequestCanceler: " + cnt);
				}
				// Released and nulled before sleeping, so no connection is held for the 15 minutes
				// and the finally block has nothing left to release.
				SqlUtilities.releaseResources(null, stmt, conn);
				stmt = null;
				conn = null;
				sleep(WAIT_TIME_QUERY);
			} catch (Exception e) {
				__logger.info("Error canceling orphaned requests", e);
				// Any failure, including an interrupt during sleep, stops the thread for good.
				breakFlag = true;
			} finally {
				SqlUtilities.releaseResources(null, stmt, conn);
			}
		}
		__logger.debug("OrphanTutorRequestCanceler exiting");
	}
}

/*
 * All-school video service: installing it deletes the subscriber's video_school rows from
 * SUBSCRIBERS_SERVICES, the mirror of what the single-school service does for video_all.
 */
package belroria.subscriber.service;

import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.PurchasePlan;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;

/** Handles Belroria All Video service.
 * 
 * 
 */
public class BelroRiaSubscriberServiceVideoAll extends BelroRiaSubscriberService {

	/** Delete any 'video_school' entries of this subscriber from SUBSCRIBERS_SERVICES */
	@Override
	public void installService(BelroRiaSubscriber sub, PurchasePlan plan) {

		Connection conn = null;
		PreparedStatement ps = null;
		try {			
			conn = HMConnectionPool.getConnection();
						
			String sql = "delete from SUBSCRIBERS_SERVICES where subscriber_id = ? and service_name = ?";

			ps = conn.prepareStatement(sql);
			ps.setString(1,sub.getId());
			ps.setString(2, "video_school");
			ps.executeUpdate();
		} catch (Exception e) {
			// Errors are logged at info level and swallowed, so the install caller never sees a
			// failed delete; the finally block releases the statement and connection either way.
			__logger.info("Error normalizing video service", e);
		} finally {
			SqlUtilities.releaseResources(null,ps,conn);
		}
	}

}

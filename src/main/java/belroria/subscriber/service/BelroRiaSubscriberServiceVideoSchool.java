package belroria.subscriber.service;

import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.PurchasePlan;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;

/** Handles Belroria Single School Video service. Removes any All School video
 *  entries on install.
 * 
 *
 */
public class BelroRiaSubscriberServiceVideoSchool extends BelroRiaSubscriberService {

	/** Delete any 'All School' video entries 
	 * 
	 */
	@Override
	public void installService(BelroRiaSubscriber sub, PurchasePlan plan) {

		Connection conn = null;
		PreparedStatement ps = null;
		try {			
			conn = HMConnectionPool.getConnection();
						
			String sql = "delete from SUBSCRIBERS_SERVICES where subscriber_id = ? and service_name = ?";

			ps = conn.prepareStatement(sql);
			ps.setString(1,sub.getId());
			ps.setString(2, "video_all");
			ps.executeUpdate();
		} catch (Exception e) {
			__logger.info("Error normalizing video service", e);
		} finally {
			SqlUtilities.releaseResources(null,ps,conn);
		}
}
	
}

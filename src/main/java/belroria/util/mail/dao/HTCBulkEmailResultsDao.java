/*
 * Saves one bulk-email send result as a row in htc_send_email_results, using a connection from
 * HMConnectionPool and a database-side timestamp.
 */
package belroria.util.mail.dao;

import belroria.util.HMConnectionPool;
import belroria.util.mail.BulkEmailSender;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTCBulkEmailResultsDao implements EmailResultsDao {

	private static final String INSERT_SQL =
		"insert into htc_send_email_results " 
			+ "(template_id, teacher_email, sent_ok, err_msg, date_created) " 
			+ "values(?, ?, ?, ?, now())";
	
	private Logger logger = LoggerFactory.getLogger(BulkEmailSender.class);
	
	@Override
	public void create(String id, String recipient, int result,
			String errMessage) throws Exception {
		
		Connection conn = null;
		PreparedStatement ps = null;
		
		try {
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement(INSERT_SQL);
			
			ps.setString(1, id);
			ps.setString(2, recipient);
			ps.setInt(3, result);
			ps.setString(4, errMessage);
			// Parameters fill template_id, teacher_email, sent_ok and err_msg in that order;
			// date_created comes from now().
			ps.executeUpdate();
		}
		catch( SQLException se ) {
			logger.error("SQLException", se);
			System.out.println(se.getLocalizedMessage());
			// SQL errors are logged, printed and rethrown wrapped in a plain Exception, which
			// BulkEmailSender catches and logs again.
			throw new Exception( se );
		}
		finally {
			// Runs on success and failure alike, so the statement and connection always reach
			// SqlUtilities.
			SqlUtilities.releaseResources(null, ps, conn);
		}	
	}
}

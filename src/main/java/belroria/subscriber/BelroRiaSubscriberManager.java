package belroria.subscriber;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finding and creating subscribers.
 */
public class BelroRiaSubscriberManager {

	static Logger __logger = LoggerFactory.getLogger(BelroRiaSubscriberManager.class);

	private BelroRiaSubscriberManager() {
	}

	/**
	 * @throws belroria.BelroRiaExceptionUserUnknown if there is no subscriber with this id
	 */
	public static BelroRiaSubscriber findSubscriber(String id) throws BelroRiaException {
		return new BelroRiaSubscriber(id);
	}

	/**
	 * The active personal (PS) subscriber with this email
	 * 
	 * @throws BelroRiaException if there is none
	 */
	public static BelroRiaSubscriber findSubscriberByEmail(String email) throws BelroRiaException {
		BelroRiaSubscriber sub = new BelroRiaSubscriber();
		sub.lookupByEmail(email, true);
		return sub;
	}

	private static final String SUBSCRIBER_BY_EMAIL_PASSWORD_QUERY = "select id from SUBSCRIBERS where student_email = ? and password = ? order by (status = 'A') desc, date_created desc";

	/**
	 * The subscriber with this email and password (an active one first), or null
	 */
	public static BelroRiaSubscriber findSubscriberByEmailPassword(String email, String password) throws BelroRiaException {
		return findOne(SUBSCRIBER_BY_EMAIL_PASSWORD_QUERY, email, password);
	}

	/**
	 * The active school (ST) account whose password is this, or null
	 */
	public static BelroRiaSubscriber findSubscriberSchoolByIdPassword(String password) throws BelroRiaException {
		return findOne(BelroRiaSubscriber.ACCOUNT_LINKABLE_QUERY, password, BelroRiaSubscriber.STATUS_ACTIVE);
	}

	private static BelroRiaSubscriber findOne(String sql, String p1, String p2) throws BelroRiaException {
		if (p1 == null || p2 == null)
			return null;
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, p1);
			ps.setString(2, p2);
			rs = ps.executeQuery();
			if (!rs.next())
				return null;
			return new BelroRiaSubscriber(rs.getString("id"));
		} catch (BelroRiaException he) {
			throw he;
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error finding subscriber");
		} finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}
	}

	/**
	 * Create and store a new active subscriber with a unique id
	 */
	public static BelroRiaSubscriber newSubscriber(String type, String responsible_name, String responsible_email,
			String student_name, String student_email, String student_zip, String how_heard, String store_code,
			String comments, String school_type, String payment_method) throws BelroRiaException {
		return new BelroRiaSubscriber(type, responsible_name, responsible_email, student_name, student_email,
				student_zip, how_heard, store_code, comments, school_type, payment_method);
	}

	private static final String INSERT_BASIC_ACCOUNT_QUERY = "insert into SUBSCRIBERS(id, password, date_created, status, type, responsible_name, responsible_email, student_email, comments, date_expire, payment_method) values(?,?,now(),?,?,?,?,?,?,?,?)";

	/**
	 * Create and store an active account under the given id; its password is the id.
	 */
	public static BelroRiaSubscriber createBasicAccount(String id, String name, String type, String email,
			String description, Date expiration) throws BelroRiaException {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement(INSERT_BASIC_ACCOUNT_QUERY);
			ps.setString(1, id);
			ps.setString(2, id);
			ps.setString(3, BelroRiaSubscriber.STATUS_ACTIVE);
			ps.setString(4, type);
			ps.setString(5, name);
			ps.setString(6, email);
			ps.setString(7, email);
			ps.setString(8, description);
			ps.setDate(9, expiration != null ? new java.sql.Date(expiration.getTime()) : null);
			ps.setString(10, BelroRiaSubscriber.METHOD_SPECIAL);
			ps.executeUpdate();
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error creating account '" + id + "'");
		} finally {
			SqlUtilities.releaseResources(null, ps, conn);
		}
		__logger.info("Created basic account: " + id);
		return findSubscriber(id);
	}

	/**
	 * Send each active account that has this email its account information (the Registration
	 * email).
	 * 
	 * @throws BelroRiaException if there is no active account with this email
	 */
	public static void emailAllUserInfo(String email) throws BelroRiaException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<String> ids = new ArrayList<String>();
		try {
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement("select id from SUBSCRIBERS where student_email = ? and status = ? order by date_created");
			ps.setString(1, email);
			ps.setString(2, BelroRiaSubscriber.STATUS_ACTIVE);
			rs = ps.executeQuery();
			while (rs.next())
				ids.add(rs.getString(1));
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error finding accounts for '" + email + "'");
		} finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}
		if (ids.isEmpty())
			throw new BelroRiaException("No active account for '" + email + "'");
		for (String id : ids) {
			findSubscriber(id).sendEmailConfirmation();
		}
	}

	/**
	 * The member's own directory under the web base (StaticMembersDir/id), created if needed
	 */
	public static File createMemberDirectory(String id) {
		BelroRiaProperties props = BelroRiaProperties.getInstance();
		File memberDir = new File(new File(props.getBelroRiaWebBase(), props.getStaticMembersDir()), id);
		memberDir.mkdirs();
		return memberDir;
	}
}

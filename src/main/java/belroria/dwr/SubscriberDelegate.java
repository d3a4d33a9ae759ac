/*
 * Static helpers that read or update one subscriber's account, identified by hmid, for
 * GeneralAccess. Every method catches all exceptions, logs them and answers with a string, so
 * callers receive "error", "unknown" or an "error: ..." message instead of an exception.
 */
package belroria.dwr;

import belroria.subscriber.BelroRiaExceptionLogin;
import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberAccountInfo;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriberDelegate {
	
	/**
	 * Named after GeneralAccess, so this class's output appears under that logger.
	 */
	static final Logger logger = LoggerFactory.getLogger(GeneralAccess.class);
	
	private SubscriberDelegate() {};
	
	/**
	 * Counts STATS_SOLUTIONS rows for the id of the found subscriber and returns the count as
	 * text, or "error" if the lookup or the query fails.
	 */
	public static String getSolutionViewsCount(String hmid) {

		if (logger.isDebugEnabled()) {
			logger.debug("+++ getSolutionViewsCount(): hmid: " + hmid);
		}

		String count = "error";
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;

		try {
			BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber(hmid);
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement("select count(*) from STATS_SOLUTIONS where USERID = ?");
			ps.setString(1, sub.getId());
			rs = ps.executeQuery();
			rs.next();
			count = rs.getString(1);

			if (logger.isDebugEnabled()) {
				logger.debug("+++ getSolutionViewsCount(): count: " + count);
			}
		} catch (Exception e) {
			logger.error("*** ERROR obtaining view count for: " + hmid, e);
		} finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}

		return count;
	}
	
	public static String getLinkedAccount(String hmid) {

		if (logger.isDebugEnabled()) {
			logger.debug("+++ getLinkedAccount(): hmid: " + hmid);
		}

		String linkedAccount = "error";

		try {
			BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber(hmid);
			linkedAccount = String.valueOf(sub.getLinkedAccount());
			if (logger.isDebugEnabled()) {
				logger.debug("+++ getLinkedAccount(): account: " + linkedAccount);
			}
		} catch (Exception e) {
			logger.error("*** ERROR obtaining linked account for: " + hmid, e);
		}

		return linkedAccount;
	}
	
	/**
	 * A null hmid returns "unknown" without a lookup. An invalid subscriber, or any failure,
	 * returns "error: " plus the message; otherwise the account info is returned as JSON.
	 */
	public static String getAccountInfo(String hmid) {
		String rval="unknown";
		if (hmid == null)
			return rval;

		try {
			BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber(hmid);
		
			if(!sub.isValid())
				throw new BelroRiaExceptionLogin(hmid);
			
			rval = BelroRiaSubscriberAccountInfo.createFrom(sub).toJson();
		}catch(Exception e) {
			logger.error("login failed - id: " + hmid, e);
			rval = "error: " + e.getMessage();
		}

		return rval;
	}
	/**
	 * Returns "Update succeeded" unless BelroRiaSubscriber.updateAccount throws, in which case it
	 * returns "error: " plus the localized message.
	 */
	public static String updateAccount(String key, String value, String hmid) {
		if (logger.isDebugEnabled()) {
			logger.debug("+++ updateAccount(): hmid: " + hmid);
		}
		
		String msg = "Update succeeded";

		try {
			BelroRiaSubscriber.updateAccount(key,value, hmid);

			if (logger.isDebugEnabled()) {
				logger.debug("+++ updateAccount(): account, key, value: " + hmid + ", " + key + "," + value);
			}
		} catch (Exception e) {
			logger.error("*** ERROR updating account: " + hmid, e);
			msg = "error: " + e.getLocalizedMessage();
		}

		return msg;
	}

}

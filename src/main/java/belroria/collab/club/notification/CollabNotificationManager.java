/*
 * Reads and writes notification rows in RT_NOTIFICATION through pooled connections, through a
 * lazily created singleton that a flush hook resets. getNotifications returns a client's
 * unretrieved rows, leaving out those for the caller's own session. It then marks every row it
 * read as retrieved and records the client's last activity on the same connection. The save
 * methods build a CollabNotification and insert it with the current time and minute.
 * sendNotificationAsEmail fills a Velocity template and mails it as HTML.
 */
package belroria.collab.club.notification;

import belroria.BelroRiaProperties;
import belroria.collab.CollabSessionKey;
import belroria.collab.club.CollabClubManager;
import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;
import belroria.util.HMConnectionPool;
import belroria.util.VelocityTemplateFromStringManager;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.mail.SbMailManager;
import sb.util.SbFile;

public class CollabNotificationManager {

	private static Logger __logger = LoggerFactory
	        .getLogger(CollabNotificationManager.class);

	/**
	 * Created on first getInstance call and cleared by the flush hook below, after which the next
	 * call builds a fresh manager.
	 */
	private static CollabNotificationManager __instance;

	public static CollabNotificationManager getInstance() {
		if(__instance == null) {
			__instance = new CollabNotificationManager();
		}
		return __instance;
	}

	/**
	 * Rows come back in nid order, so the last row read carries the largest unretrieved nid, which
	 * becomes the upper bound for sql2.
	 */
	String sql1 = "select client_id_2_notify, sid_of_changed,sid_key_of_changed,"
	        + "user_name_of_notifier, message_type,nid,client_id_of_notifier  "
	        + " from RT_NOTIFICATION "
	        + " where client_id_2_notify = ? "
	        + " and retrieved = 0 "
	        + " order by nid";

	/**
	 * Marks every row for the client up to the last nid read, including rows that getNotifications
	 * skips for the current session.
	 */
	String sql2 = "update RT_NOTIFICATION " + " set retrieved = 1 "
	        + " where client_id_2_notify = ? and nid <= ?";

	/** Get unretrieved notifications and mark them as retrieved
	 * 
	 * @param clientId
	 * @param currentSid
	 * @throws Exception
	 */
	public List<CollabNotification> getNotifications(String clientId, int currentSid)
	        throws Exception {

		__logger.debug("checking for notifications: " + clientId);
		List<CollabNotification> list = new ArrayList<CollabNotification>();
		long maxNid = 0;

		Connection conn = null;
		try {
			conn = HMConnectionPool.getConnection();
			PreparedStatement prepStmt1 = null;
			ResultSet rs = null;
			try {
				prepStmt1 = conn.prepareStatement(sql1);
				prepStmt1.setString(1, clientId);
				rs = prepStmt1.executeQuery();
				while (rs.next()) {
					// maxNid advances on every row, skipped ones included, so the update covers
					// them too. Example: rows nid 5 (sid 3) and nid 7 (sid 9) with currentSid 9
					// give one note and maxNid 7; sql2 marks both rows, cnt is 2 against a list
					// size of 1, and the info message is logged.
					maxNid = rs.getLong(6);
					int sid = rs.getInt(2);
					if (sid == currentSid) { // ignore notifications for the current session
						continue;
					}

					// Column 3, the stored key, is not read; the constructor looks the key up
					// again from sid, and column 6 is not copied into the note's nid.
					CollabNotification note = new CollabNotification(rs.getString(1),
					        sid, rs.getString(7),
					        rs.getString(4));
					note.setMessageType(rs.getString(5));
					list.add(note);					
				}
			} finally {
				SqlUtilities.releaseResources(rs, prepStmt1, null);
			}
			// If every row was skipped or none existed, nothing is marked, and those rows come
			// back from sql1 on the next call.
			if (list.size() > 0) {
				PreparedStatement prepStmt2 = null;
				try {
					prepStmt2 = conn.prepareStatement(sql2);
					prepStmt2.setString(1, clientId);
					prepStmt2.setLong(2, maxNid);
					int cnt = prepStmt2.executeUpdate();
					if (cnt != list.size()) {
						__logger.info("Could not remove RT_NOTIFICATION from client_id: "
						        + clientId);
					}
				} finally {
					SqlUtilities.releaseResources(null, prepStmt2, null);
				}
			}
			
			// record the client's last activity
			CollabClubManager.getInstance().setMemberLastActivity(conn,clientId);
			
		} finally {
			SqlUtilities.releaseResources(null, null, conn);
		}

		return list;

	}

	/**
	 * sqlInsert takes no nid, so nid is not supplied by this code.
	 */
	String sqlInsert = "insert into RT_NOTIFICATION(client_id_2_notify,"
	        + "sid_of_changed,sid_key_of_changed,client_id_of_notifier,"
	        + "user_name_of_notifier,notification_time,message_type,minute_of_day) "
	        + "values(?,?,?,?,?,?,?,?)";

	static {
		// reset the singleton when flushed
		BelroriaFlusher.getInstance().addFlushable(new Flushable() {
			// Nulling the instance makes the next getInstance call create a new manager after a
			// flush.
			@Override
			public void flush() {
				__instance = null;
			}
		});		
	}
	
	/** Save a notification
	 * 
	 * @param messageType
	 * @param notification
	 * @throws Exception
	 */
	public void saveNotification(String messageType,
			CollabNotification notification)
	        throws Exception {
		
		Connection conn = null;
		PreparedStatement prepInsert = null;
		try {
			conn = HMConnectionPool.getConnection();

			prepInsert = conn.prepareStatement(sqlInsert);
			prepInsert.setString(1, notification.getClientId2Notify());
			prepInsert.setInt(2, notification.getSidOfChanged());
			prepInsert.setString(3, notification.getSidKeyOfChanged());
			prepInsert.setString(4, notification.clientIdOfNotifier);
			prepInsert.setString(5, notification.getUserNameOfNotifier());
			// notification_time is the server's current time, not a value carried by the
			// notification.
			prepInsert.setTimestamp(6, new java.sql.Timestamp(System
					.currentTimeMillis()));
			// The message type comes from the parameter; any type set on the notification object
			// is not used here.
			prepInsert.setString(7, messageType);
			/**
			 * 	store the current minute of the hour
			 */
			int minuteOfDay = GregorianCalendar.getInstance()
					.get(GregorianCalendar.MINUTE);
			prepInsert.setInt(8, minuteOfDay);
			
			
			int cnt = prepInsert.executeUpdate();
			if (cnt != 1) {
				__logger.info("Could not add new  RT_NOTIFICATION from client_id: "
				        + notification.getClientId2Notify());
			}
			
		} catch (Exception e) {
			// An insert failure whose message contains "Duplicate" is treated as already saved: it
			// is logged at debug level and swallowed. The finally block still releases the
			// statement and connection, and any other exception is rethrown.
			if (e.getMessage() != null && e.getMessage().indexOf("Duplicate") > -1) {
				__logger.debug("Duplicate noticiation record: "
				        + notification);
				return;
			}
			throw e;
		} finally {
			SqlUtilities.releaseResources(null, prepInsert, conn);
		}
	}

	/** Save a notification for an activity
	 * 
	 * @param messageType
	 * @param clientId2Notify
	 * @param sid
	 * @param clientIdOfNotifier
	 * @param userName
	 * @throws Exception
	 */
	public void saveNotification_Activity(String messageType,
			String clientId2Notify, int sid, String clientIdOfNotifier,
			String userName) throws Exception {

		// The constructor looks up the session key, so an unknown sid can throw before anything is
		// inserted.
		saveNotification(messageType, new CollabNotification(clientId2Notify,
				sid, clientIdOfNotifier, userName));
	}

	public void saveNotification_Request(String clientId2Notify,
			String clientId, String userName, String sidKey) throws Exception {

		// The key is turned into a session id here, and the constructor turns it back into a key
		// for sid_key_of_changed.
		int sid = CollabSessionKey.lookupSessionId(sidKey);
		saveNotification("request", new CollabNotification(clientId2Notify,
				sid, clientId, userName));

	}

	public void sendNotificationAsEmail(String cid, String sidKey, String name,
			String email) throws Exception {
		// Every failure, from reading the template to sending, is printed and swallowed, so
		// callers never get an exception from this method.
		try {
			HashMap<String, Object> vmMap = new HashMap<String, Object>();
			vmMap.put("user", name);
			vmMap.put("email", email);
			vmMap.put("sidKey", sidKey);
			vmMap.put("belroriaURI", BelroRiaProperties.getInstance()
					.getBelroRiaHomeURI());

			// The path is relative to the configured home directory. templateName is then reused
			// to hold the file's lines joined with newlines, and that text is what processTemplate
			// receives.
			String templateName = "/src/java/belroria/collab/club/notification/email_notification.vm";
			templateName = BelroRiaProperties.getInstance().getBelroRiaHome()
					+ templateName;
			templateName = new SbFile(templateName).getFileContents().toString(
					"\n");
			String emailText = VelocityTemplateFromStringManager.getInstance()
					.processTemplate(templateName, vmMap);

			// The mail goes only to the address passed in, and the template map supplies the user,
			// email, sidKey and home URI values.
			String[] asEmail = { email };
			SbMailManager.getInstance().sendMessage(
					"Belroria collaboration help request", emailText, asEmail,
					"admin@mail.example", "text/html");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

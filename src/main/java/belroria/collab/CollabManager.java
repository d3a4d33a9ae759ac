package belroria.collab;

import belroria.BelroRiaException;
import belroria.BelroRiaUtilities;
import belroria.collab.club.notification.CollabNotification;
import belroria.collab.club.notification.CollabNotificationManager;
import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.mail.SbMailManager;
import sb.util.SbException;
import sb.util.SbUtilities;

/** The CollabManager is used to create, control and access collaboration sessions.
 * 
 * It also provides access to the database messages table used to maintain messages for each collaboration session.
 *
 */
public class CollabManager {
	/**
	 * Created on first use. The flusher hook below clears it, so the next call builds a fresh
	 * instance.
	 */
	private static CollabManager __instance;
	public static CollabManager getInstance() {
		if (__instance == null) {
			__instance = new CollabManager();
		}
		return __instance;
	}
	
	Logger _logger = LoggerFactory.getLogger(CollabManager.class);
	
	private CollabManager() {
	}
	
	/**
	 * Currently holds nothing to release; the flusher hook calls it before dropping the instance.
	 */
	public void releaseResources() {
	}
	
	/** Search for a session
	 * 
	 * @param session collaboration session human key
	 * @return "OK" if the session exists, otherwise an error message
	 * @throws SbException
	 */
	public String sessionSearch(String session) throws SbException {		
	    Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			String sql = "select count(*) "
							+ " from RT_SESSION s, RT_SESSION_KEYS k "
							+ " where s.sid = k.sid "
							+ " and k.sid_key = ?";
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);	
			ps.setString(1, session);			
			rs = ps.executeQuery();
			rs.next();
			
			if (rs.getInt(1) > 0) {
				return "OK";
			}
			
		} catch (Exception e) {
			throw new SbException(e);
		} finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}
		
		return "session '" + session + "' does not exist";
	}
	
	/** Create a new collaboration session
     * @param clientId The clientId of the solution instigating the creation
     * @param id The subscriber id of the solution
     * @param userName The user name creating the session
     * @param guid The session guid
     * @param step The current step in the solution processing
     * @return "session_id:session_key"
     * @throws SbException
     */
	public String createNewCollabSession(String clientId, String id, String userName, String guid, int step) throws SbException {		
	    Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "insert into RT_SESSION(client_id, subscriber_id, problemindex, user_name, create_time, comments)values(?,?,?,?,?,?)";
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
			
		    ps.setString(1, clientId);
		    ps.setString(2, id);
		    ps.setString(3,guid);
		    ps.setString(4, userName);
		    ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		    ps.setString(6, "");
		    
		    ps.executeUpdate();
			 
			rs = ps.getGeneratedKeys();
			
			int sessionId = 0;
			// Without a generated key the new session id is unknown, so nothing else can be linked
			// to it. The catch below wraps this in SbException.
			if (rs.next()){
				sessionId = rs.getInt(1);
			} else {
				throw new RuntimeException("MYSQL : No generated keys.");
			}
			
			// The finally block releases only the last statement held in ps, so the first one must
			// be closed here before ps is reused.
			ps.close();
			
			sql = "insert into RT_SESSION_MESSAGES(sid, cid, user_name, message_time,message_time_with_mills, message, problemindex, step)values(?,?,?,?,?,?,?,?)";
			ps = conn.prepareStatement(sql);
			ps.setInt(1, sessionId);
			// cid 1 marks this seed message. findClientsInSession excludes cid '1', so it never
			// counts as a participant.
			ps.setInt(2, 1);
			ps.setString(3, userName);
			ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			ps.setLong(5, System.currentTimeMillis());
			ps.setString(6, "New session created");
			ps.setString(7, guid);
			ps.setInt(8, step);
			ps.executeUpdate();
			// The human key is requested only after the session row exists, using its generated
			// id.
			String humanKey = SessionKeyManager.getInstance().getSessionKey(sessionId);
			return sessionId + ":" + humanKey;
						
		} catch (Exception e) {
			throw new SbException(e);
		} finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}
	}
	
	/** Create a new collaboration session or return existing session
     * @param clientId The clientId of the solution instigating the creation
     * @param id The subscriber id of the solution
     * @param userName The user name creating the session
     * @param guid The session guid
     * @param step The current step in the solution processing
     * @return "session_id:session_key"
     * @throws SbException
     */
	public String getOrCreateNewCollabSession(String clientId, String id, String userName, String guid, int step) throws SbException {
		// Delegates directly, so every call inserts a new session.
		return createNewCollabSession(clientId, id, userName, guid, step);
	}
	
	/** Remove a session for the session id
	 * 
	 * @param sid
	 * @throws SbException
	 */
	public void removeSession(int sid) throws SbException {
		Connection conn = null;
		PreparedStatement ps = null;
		
		try {
			conn = HMConnectionPool.getConnection();
		
			LoggerFactory.getLogger(getClass()).info("Removing session: " + sid);
			
			String sql = "delete from RT_SESSION_MESSAGES where sid = ?";
			ps = conn.prepareStatement(sql);
			ps.setInt(1, sid);
			ps.executeUpdate();
			
			// Closed before reuse because finally releases only the last statement.
			ps.close();
			
			sql = "delete from RT_SESSION where sid = ?";
			ps = conn.prepareStatement(sql);
			ps.setInt(1, sid);
			ps.executeUpdate();			
			
			
		} catch (Exception e) {
			throw new SbException(e);
		} finally {
			SqlUtilities.releaseResources(null, ps, conn);
		}
		
	}
	
	/** Get list of collaboration sessions
	 * 
	 * @param clientId if not null limit results to sessions matching this ID
	 * @param filter if not null, limit results to rows having this string as a 'like' qualifier
	 * @return JSON array of sessions as JSON parsable string
	 * @throws Exception
	 */
	public String getSessions(String clientId, String filter) throws Exception {
		
	    Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;		
	    
		try {
			conn = HMConnectionPool.getConnection();
			
			String sqlNewMsgs = "select m.user_name as message_user, m.message_time, m.message, r.*, k.sid_key,'' as textname, '' as problemindex "
					+ " from RT_SESSION_MESSAGES m, RT_SESSION r, RT_SESSION_KEYS k "
					+ " where r.sid = m.sid "
					+ " and   k.sid = r.sid ";
			
			// Values are bound in list order, so they must be added in the same order as their "?"
			// markers are appended.
			List<String> params = new ArrayList<String>();
			if (clientId != null) {
				sqlNewMsgs += " AND  client_id = ?";
				params.add(clientId);
			}
				
			if (filter != null) {
				sqlNewMsgs += " AND (  client_id like ?"
						+ " OR subscriber_id like ?"
						+ " OR m.problemindex like ?"
						+ " OR m.user_name like ?"
						+ " OR m.message like ?"
						+ " OR m.sid like ?"
						+ " OR sid_key like ?"
						+ ")";
				// One pattern fills all seven LIKE markers. For example, filter "ab" binds "%ab%"
				// seven times.
				String like = "%" + filter + "%";
				for (int i = 0; i < 7; i++) {
					params.add(like);
				}
				
			} else { 
				// Without a filter, only messages from the start of the previous day until now are
				// listed.
				sqlNewMsgs += " and   m.message_time between ((CURRENT_date() - INTERVAL " + 1 + " DAY)) and now()  ";
			}
			
			sqlNewMsgs +=    " ORDER BY message_time_with_mills desc";
			
			sqlNewMsgs +=    " LIMIT 50";

			stmt = conn.prepareStatement(sqlNewMsgs);
			for (int i = 0; i < params.size(); i++) {
				stmt.setString(i + 1, params.get(i));
			}
			
			System.out.println("SESSIONS SQL: " + sqlNewMsgs);
			
			rs = stmt.executeQuery();
			
			JSONArray ja = new JSONArray();
			
			// Created per call, so concurrent calls never share it. The pattern gives month and
			// day without leading zeros and a 24-hour time.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d HH:mm");
					
			while(rs.next()){
			    //Retrieve by column name
				TutorSession tSession = new TutorSession(rs.getString("sid"), rs.getString("sid_key"),rs.getString("subscriber_id"),
						rs.getString("user_name"), rs.getString("textname"), rs.getString("problemindex"), 
						SbUtilities.getDate(rs.getTimestamp("create_time")), rs.getString("comments"));
				String lastMessageTime = format.format(SbUtilities.getDate(rs.getTimestamp("message_time")));
				JSONObject jo = new JSONObject();
				jo.put("sid", tSession.getTid());
				jo.put("sidKey", tSession.getTidKey());
				jo.put("subscriberId", tSession.getSubscriberId());
				jo.put("creatorName", tSession.getCreatorName());
				jo.put("textName", tSession.getTextName());
				jo.put("problemIndex", tSession.getProblemIndex());
				jo.put("createTime", format.format(tSession.getDateCreated()));
				jo.put("lastMessageTime", lastMessageTime);
				jo.put("userName", rs.getString("message_user"));
				jo.put("lastMessage", rs.getString("message"));
				ja.put(jo);
			}

			return ja.toString();
			
		} catch (Exception e) {
			throw e;
		} finally {
			SqlUtilities.releaseResources(rs, stmt, conn);
		}		
		
	}


	/**
	 * Unique only to the millisecond: two calls in the same millisecond return equal ids.
	 */
	public String createClientId() {
		return "hm_client_" + System.currentTimeMillis();
	}
	
	/**
	 * $$LINK$$, $$URL$$ and $$MESSAGE$$ are replaced in inviteToChat.
	 */
	String inviteMessage="<html>" + 
			"  <body>" +
			"     <p>Hello,<p>" +
			"     <p>You have been invited to participate in a Acme Math Remote Tutor session.</p>" +
			"     <p>$$MESSAGE$$</p>" +
			"     <p>Click <a href='$$LINK$$'> here </a> to join tutor session</p>" +
			"     <p>Or, you can enter this URL into your browser: $$URL$$</p>" +
			"     <p>Thank You</a>" +
			"  </body>" +
			"</html>";
	String subject = "Acme Math Remote Tutoring Session Invitation";
	private static final String SELECT_SID_SQL = "select * from RT_SESSION where sid = ? " ; 
	
	
	/** Send an email invitation to the collaboration session
	 * 
	 * @param sessionId The collaboration session id
	 * @param emailAddress Email address to send to
	 * @param message Message to include in email
	 * @return "Email Sent"
	 * @throws SbException
	 */
	public String inviteToChat(final int sessionId, String emailAddress, String message) throws SbException {

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String guid;
		try {
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement(SELECT_SID_SQL);
			ps.setInt(1, sessionId);
			rs = ps.executeQuery();
			rs.next();
			
			guid = rs.getString("problemindex");
		} catch (SQLException se) {
			throw new SbException("unable to retrieve problem index");
			
		} finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}
		
		String link = "http://tutor.example/solution?r=true&sid=" + sessionId + "&index="+guid+"&rt_client=true";         
		CollabSession collabSession = new CollabSession(sessionId);
		String url = collabSession.getChatLink();
		
		String msg = SbUtilities.replaceSubString(inviteMessage, "$$LINK$$", link);
		msg = SbUtilities.replaceSubString(msg, "$$URL$$", url);
		// The caller's text is escaped because it is placed inside the HTML body.
		msg = SbUtilities.replaceSubString(msg, "$$MESSAGE$$", escapeHtml(message));
		
		SbMailManager.getInstance().sendMessage(subject, msg, emailAddress, "collaboration@tutor.example");
		
		return "Email Sent";
	}

	/**
	 * Null passes through unchanged. Each character is handled once, so "&amp;" from a source '&'
	 * is never escaped again. For example, "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	
	/**
	 * Shared insert statement used by saveMessageData.
	 */
	String sql="insert into RT_SESSION_MESSAGES(sid,cid,user_name,message,message_location,pointer_xy,message_time,message_time_with_mills)" +
			"values(?,?,?,?,?,?,?,?)";
	int msgId=0; 
	
	
	
	/**
	 *  Save TutorMessage message data to the database.
	 *  
	 *  @param sid Session Id
	 *  @param cid Client Id
	 *  @param userName Tutor User Name
	 *  @param msg Message Text
	 *  @param messageLocation The message location as JSON
	 *  @param pointerXy The pointer position
	 *  @throws SbException
	 */
    public synchronized void saveMessageData(int sid, String cid, String userName, String msg,
            String messageLocation, String pointerXy)
            throws SbException {
    	if(messageLocation != null && messageLocation.length()>0){
        	if(!BelroRiaUtilities.isValidJson(messageLocation))
        		_logger.info("WARNING: location is invalid JSON markup: " + messageLocation)   ;
    	}
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        try
        {
            conn =  HMConnectionPool.getConnection();
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.setInt(1, sid);
            preparedStatement.setString(2, cid);
            preparedStatement.setString(3, userName);
            preparedStatement.setString(4, msg);
            preparedStatement.setString(5, messageLocation);
            preparedStatement.setString(6, pointerXy );
            // One clock reading feeds both the timestamp and the millisecond column, so they
            // always agree. getSessions orders by the millisecond column.
            long mills = System.currentTimeMillis();
            Timestamp ts = new Timestamp(mills);
            preparedStatement.setTimestamp(7,ts );
            preparedStatement.setLong(8, mills);
            
            _logger.debug(String.format("%s %s add message: %s", cid, sid, msg));
            
            int rows = preparedStatement.executeUpdate();
            // Any row count other than one is reported as a failure.
            if (rows  != 1) {
                throw new BelroRiaException("Message data could not be saved");
            }
            
            // send out notifications
            if (!msg.startsWith("$SYS$")) {
                
                // Participants are read after the insert, so the sender is usually among them and
                // is skipped below. Messages starting with "$SYS$" notify no one.
                List<String> participants = findClientsInSession(sid);
                    
                for (String clientId : participants) {
                    if (clientId.equals(cid))
                        continue;
                    
                    CollabNotificationManager.getInstance().saveNotification("activity", 
                            new CollabNotification(clientId, sid, cid, userName));  
                }
        	}    
        }
        catch (Exception e) {
            throw new SbException(e);
        }
        finally
        {
           SqlUtilities.releaseResources(null, preparedStatement, conn);
        }
    }

	/**
	 * Leaves out cid '1', the seed message written when a session is created.
	 */
	String sqlCheckClient="select distinct cid from RT_SESSION_MESSAGES where sid = ? and cid <> '1'";
	
	static {
		// On flush, releases the singleton and drops it so getInstance builds a new one.
		BelroriaFlusher.getInstance().addFlushable(new Flushable() {
			@Override
			public void flush() {
				if (__instance != null)
					__instance.releaseResources();
				__instance = null;
			}
		});
	}
	
    /** Returns list of all client ids that have posted messages in a collab session
     * 
     * @param sid - session id
     * @return list of client ids, empty on error
     */
    private List<String> findClientsInSession(int sid) {
        List<String> list = new ArrayList<String>();
        Connection conn = null;
        PreparedStatement prepClientCheck = null;
        ResultSet rs = null;
        try {
	        conn = HMConnectionPool.getConnection();
	        prepClientCheck = conn.prepareStatement(sqlCheckClient);
	        prepClientCheck.setInt(1, sid);
	        rs= prepClientCheck.executeQuery();
	        while (rs.next()) {
	            list.add(rs.getString(1));
	        }
	    } catch (Exception e) {
            e.printStackTrace();
        } finally {
		   SqlUtilities.releaseResources(rs, prepClientCheck, conn);
        }  
        return list;
    }
	
}

/*
 * Loads one club member, with any helper settings, from RT_CLUB_MEMBER left-joined to
 * RT_CLUB_HELPER, looked up either by client id or by email and password of a validated account.
 * Static factories find or create the member row by subscriber id or client id, and
 * getCollabClubMemberInfo chooses between them from two cookies. saveHelperData makes sure a
 * helper row exists, writes the helper fields into it, then has the helper queue manager refresh
 * its active queues. The object round-trips through JSON via JSONMapper, which relies on the
 * no-argument constructor and the getter/setter pairs.
 */
package belroria.collab.club;

import com.sdicons.json.mapper.JSONMapper;
import com.sdicons.json.model.JSONValue;
import com.sdicons.json.parser.JSONParser;

import belroria.BelroRiaException;
import belroria.BelroRiaUtilities;
import belroria.collab.CollabManager;
import belroria.collab.CollabSessionKey;
import belroria.collab.NoSuchCollabClubMemberException;
import belroria.collab.club.notification.CollabNotification;
import belroria.collab.club.notification.CollabNotificationManager;
import belroria.collab.helper.CollabHelperQueueManager;
import belroria.collab.helper.CollabHelperQueueView;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.io.StringReader;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import javax.servlet.http.Cookie;

import sb.util.SbUtilities;

public class CollabClubMemberInfo {
	
	String clientId;
	String privateSession;
	boolean helperActive;
	String helperSubject;
	String helperBook;
	String helperSubscriberId;
	String helperSpecialCode;	
	String helperMessageActive;
	String helperMessageInactive;
	String firstName;
	String lastName;
	
	/**
	 * Not filled by the database loaders; set only through its setter or JSON.
	 */
	CollabSessionKey privateSessionKey;
	String email;
	
	/**
	 * LEFT JOIN lets members without a helper row still load, with the helper columns coming back
	 * null.
	 */
	private static final String CLUB_MEMBER_BY_CLIENTID = 
			"select c.*, h.* " +
			"from RT_CLUB_MEMBER c LEFT JOIN RT_CLUB_HELPER h on  c.client_id = h.client_id " + 
			" where c.client_id = ?";
	
	/**
	 * The validated=1 condition limits this lookup to accounts marked by validateAccount.
	 */
	private static final String CLUB_MEMBER_BY_EMAIL_PASS = 
			"select c.*, h.* " +
			"from   RT_CLUB_MEMBER c LEFT JOIN RT_CLUB_HELPER h on  c.client_id = h.client_id " +
			" where c.email = ? " +
			" and c.password = ?" +
			" and c.validated=1";
	
	public CollabClubMemberInfo() {	/* needed for JSON */ 	}
	
	/**
	 * Reads only the first matching row. A missing row raises NoSuchCollabClubMemberException,
	 * which is rethrown unchanged, while any other error is wrapped with the client id.
	 */
	public CollabClubMemberInfo(String clientId) throws BelroRiaException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement(CLUB_MEMBER_BY_CLIENTID);
			ps.setString(1, clientId);
			rs = ps.executeQuery();
			if(!rs.next()) {
				throw new NoSuchCollabClubMemberException(clientId);
			}
			setValues(rs);
		}catch(NoSuchCollabClubMemberException nse) {
			throw nse;
		}catch(Exception e) {
			throw new BelroRiaException(e, clientId);
		} finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}
	}

	/**
	 * Same flow as the client-id constructor, but keyed on email and password, and the email goes
	 * into the exception.
	 */
	public CollabClubMemberInfo(String email, String pass) throws BelroRiaException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement(CLUB_MEMBER_BY_EMAIL_PASS);
			ps.setString(1, email);
			ps.setString(2, pass);
			rs = ps.executeQuery();
			if(!rs.next()) {
				throw new NoSuchCollabClubMemberException(email);
			}
			setValues(rs);
		}catch(NoSuchCollabClubMemberException nse) {
			throw nse;
		}catch(Exception e) {
			throw new BelroRiaException(e, email);
		} finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}		
	}
	
	
	/**
	 * Columns are read by label from the joined row. With no helper row, getInt returns 0 for SQL
	 * NULL, so helperActive is false and the helper strings are null.
	 */
	private void setValues(ResultSet r) throws Exception {
		this.clientId = r.getString("client_id");
		this.firstName = r.getString("first");
		this.lastName = r.getString("last");
		this.privateSession = r.getString("private_session");
		this.email = r.getString("email");
		this.helperSubject = r.getString("restriction_subject");
		this.helperBook = r.getString("restriction_book");
		this.helperSubscriberId = r.getString("restriction_subid");
		this.helperSpecialCode = r.getString("restriction_code");
		this.helperMessageActive = r.getString("message_active");
		this.helperMessageInactive = r.getString("message_inactive");
		this.helperActive = r.getInt("is_active")>0;
	}
	
	/**
	 * Uses one pooled connection for both steps. It first selects the helper row and, if there is
	 * none, inserts one with is_active=1. It then updates every helper column from the fields and
	 * requires exactly one row to change. Any exception propagates before the queue refresh, so
	 * queues are refreshed only after a successful save.
	 */
	public void saveHelperData() throws Exception {
		Connection conn = null;		
		try {
			PreparedStatement stmt = null;;
			ResultSet rs = null;;

			conn = HMConnectionPool.getConnection();
			try {
				stmt= conn.prepareStatement("select * from RT_CLUB_HELPER where client_id = ?");
				stmt.setString(1, getClientId());
				rs = stmt.executeQuery();
				if(!rs.next()) {
					PreparedStatement insertStmt = null;
					try {
						String sql = "insert into RT_CLUB_HELPER(client_id, is_active)values(?,1)";
						insertStmt = conn.prepareStatement(sql);
						insertStmt.setString(1, getClientId());
						int res = insertStmt.executeUpdate();
						if(res == 0) {
							throw new Exception("Could not insert new RT_CLUB_HELPER record");
						}
					} finally {
						SqlUtilities.releaseResources(null, insertStmt, null);
					}
				}
			}finally {
				SqlUtilities.releaseResources(rs, stmt, null);
			}
			PreparedStatement pStat = null;;
			try {
				String sql = "update RT_CLUB_HELPER set  " +
						"restriction_subject = ?, " +  
						"restriction_book = ?, " + 
						"restriction_code = ?, " +
						"restriction_subid = ?  , " + 
			            "message_active = ?, " +
			            "message_inactive = ? , "+ 					
						"is_active = ?  " +
						"where client_id = ?";
				
				pStat = conn.prepareStatement(sql);
				pStat.setString(1, getHelperSubject());
				pStat.setString(2, getHelperBook());
				pStat.setString(3, getHelperSpecialCode());
				pStat.setString(4, getHelperSubscriberId());
				pStat.setString(5,getHelperMessageActive());
				pStat.setString(6,getHelperMessageInactive());
				// Overwrites the is_active value the insert just set with the current field.
				pStat.setBoolean(7, isHelperActive());
				pStat.setString(8, clientId);
				
				if(pStat.executeUpdate() != 1) {
					throw new Exception("Could not save data");
				}
			} finally {
				SqlUtilities.releaseResources(null,pStat,null);
			}
			
		} finally {
			SqlUtilities.releaseResources(null, null, conn);
		}
		
		// helper data may affect the active queues
		CollabHelperQueueManager.getInstance().refreshActiveQueues();		
	}
	
	@Override
	public String toString() {
		return clientId + ":" + email + ":" + getPrivateSessionKey();
	}
	
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getPrivateSession() {
		return privateSession;
	}

	public void setPrivateSession(String privateSession) {
		this.privateSession = privateSession;
	}	

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public CollabSessionKey getPrivateSessionKey() {
		return privateSessionKey;
	}

	public void setPrivateSessionKey(CollabSessionKey privateSessionKey) {
		this.privateSessionKey = privateSessionKey;
	}
	
	/*** statics ***/
	
	public static boolean isMember(String clientId) throws BelroRiaException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = HMConnectionPool.getConnection();
			// COUNT(*) always yields one row; the result is true only when the count is above
			// zero.
			String sql = "select count(*) from RT_CLUB_MEMBER where client_id = ?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, clientId);
			rs = ps.executeQuery();
			return((rs.next() && rs.getInt(1) > 0));
		}catch(Exception e) {
			throw new BelroRiaException(e, "Error checking club membership for: " + clientId);
		} finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}
	}
	
	/**
	 * Finds the client id for a subscriber or creates a member row for it. Either way, the
	 * returned object is loaded through the client-id constructor on a second pooled connection
	 * while this one is still held.
	 */
	public static CollabClubMemberInfo getOrCreateMemberBySubscriberId(String id) throws BelroRiaException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = HMConnectionPool.getConnection();
			String sql = "select client_id from RT_CLUB_MEMBER where subscriber_id = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, id);
			rs = stmt.executeQuery();
			String clientId=null;
			// Only the first row's client_id is used; a NULL client_id there also leads to a new
			// account.
			if(rs.first()) {
				clientId = rs.getString(1);
			}
			if(clientId == null) {
				clientId = CollabManager.getInstance().createClientId();
				PreparedStatement ps = null;;
				try {
					// A new account gets the current timestamp and empty strings for password,
					// private session, email and names, and it is not marked validated.
					sql = "insert into RT_CLUB_MEMBER(create_date, client_id,subscriber_id,password, private_session, email, first, last)values(?,?,?,'','','','','')";
					ps = conn.prepareStatement(sql);
					ps.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
					ps.setString(2, clientId);
					ps.setString(3, id);
					
					if(ps.executeUpdate() != 1) {
						throw new Exception("Could not create new club account on id: " + id);
					}
				} finally {
					SqlUtilities.releaseResources(null, ps, null);
				}
			}
			return new CollabClubMemberInfo(clientId);
			
		}catch(Exception e) {
			throw new BelroRiaException(e, "Error in getOrCreateMemberBySubscriberId");
		} finally {
			SqlUtilities.releaseResources(rs, stmt, conn);
		}		
	}
	

	
	/**
	 * isMember opens and releases its own connection. This one is opened only when an insert is
	 * needed, and the new row gets a NULL subscriber_id.
	 */
	public static CollabClubMemberInfo getOrCreateMemberByClientId(String clientId) throws BelroRiaException {
		Connection conn = null;
		PreparedStatement ps = null;;
		try {
			
			if(!isMember(clientId)) {
				conn = HMConnectionPool.getConnection();
				String sql = "insert into RT_CLUB_MEMBER(create_date, client_id,subscriber_id,password, private_session, email, first, last)values(?,?,?,'','','','','')";
				ps = conn.prepareStatement(sql);
				ps.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
				ps.setString(2, clientId);
				ps.setString(3, null);
				
				if(ps.executeUpdate() != 1) {
					throw new Exception("Could not create new club account on client_id: " + clientId);
				}
			}
			return new CollabClubMemberInfo(clientId);			
		}catch(Exception e) {
			throw new BelroRiaException(e, "Error in getOrCreateMemberBySubscriberId");
		} finally {
			SqlUtilities.releaseResources(null, ps, conn);
		}		
	}	
	
	/*** JSON converters ***/
	
	public String getJson() throws Exception {
		// The true flag passed to render selects JSONMapper's pretty-printed form.
		String json =JSONMapper.toJSON(this).render(true).toString();
		return json;
	}

	public String getHelperSubject() {
		return helperSubject;
	}

	public void setHelperSubject(String helperSubject) {
		this.helperSubject = helperSubject;
	}

	public String getHelperBook() {
		return helperBook;
	}

	public void setHelperBook(String helperBook) {
		this.helperBook = helperBook;
	}

	public String getHelperSubscriberId() {
		return helperSubscriberId;
	}

	public void setHelperSubscriberId(String helperSubscriberId) {
		this.helperSubscriberId = helperSubscriberId;
	}

	public String getHelperSpecialCode() {
		return helperSpecialCode;
	}

	public void setHelperSpecialCode(String helperSpecialCode) {
		this.helperSpecialCode = helperSpecialCode;
	}
	
	/**
	 * Returns false whenever either argument is null, so two nulls count as unequal; ("a","a")
	 * gives true.
	 */
	public static boolean isStringEqualTo(String s1,String s2) {
		if(s1 != null && s2 != null)
			return s1.equals(s2);
		return false;
	}

	public CollabHelperQueueView getHelperQueueView() {
		// Forwards the client id and the four restriction fields as loaded or set, so a queue view
		// reflects unsaved changes too.
		return CollabHelperQueueManager.getInstance().getHelperQueue(
				getClientId(),
				helperSubject,
				helperBook,
				helperSubscriberId,
				helperSpecialCode);
	}

	
	public static CollabClubMemberInfo getCollabClubMemberInfo(Cookie[] cookies)
			throws Exception {
		String id = BelroRiaUtilities.getCookie(cookies, "belroria_registration");
		String cid = BelroRiaUtilities.getCookie(cookies, "hm_client_id");
		
		CollabClubMemberInfo member=null;
		// The registration cookie wins when it is non-empty and the token SbUtilities.getToken
		// returns at position 2 is not "ST". In that case its URL-decoded position-1 token is used
		// as the subscriber id. Otherwise a non-empty client-id cookie is used, and if neither
		// applies the method returns null.
		if(id.length() > 0 && !SbUtilities.getToken(id,2,":").equals("ST")) {
			String regid = SbUtilities.getToken(URLDecoder.decode(id,"utf-8"),1,":");
			member = CollabClubMemberInfo.getOrCreateMemberBySubscriberId(regid);
		}else if (cid.length() > 0) {
			member = CollabClubMemberInfo.getOrCreateMemberByClientId(cid);
		}	
		return member;
	}
	
	public static CollabClubMemberInfo fromJson(String json) throws Exception {
		
			// The input is URL-decoded before parsing, so callers pass it encoded; a literal '+'
			// turns into a space.
			json = URLDecoder.decode(json,"utf-8");
		
			StringReader sReader = new StringReader(json);
			try {
				JSONParser jsonParser = new JSONParser(sReader);
				
				JSONValue value = jsonParser.nextValue();
				return (CollabClubMemberInfo) JSONMapper.toJava(value,CollabClubMemberInfo.class);				
			}catch(Exception e) {
				// Prints the stack trace, then rethrows the same exception unchanged.
				e.printStackTrace();;
				throw e;
			}
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public List<CollabNotification> getNotifications(int currentSid) throws Exception
	{
		// Delegates with this member's client id and the caller's current session id.
		return CollabNotificationManager.getInstance().getNotifications(clientId, currentSid);
	}

	public boolean isHelperActive() {
		return helperActive;
	}

	public void setHelperActive(boolean helperActive) {
		this.helperActive = helperActive;
	}

	public String getHelperMessageActive() {
		return helperMessageActive;
	}

	public void setHelperMessageActive(String helperMessageActive) {
		this.helperMessageActive = helperMessageActive;
	}

	public String getHelperMessageInactive() {
		return helperMessageInactive;
	}

	public void setHelperMessageInactive(String helperMessageInactive) {
		this.helperMessageInactive = helperMessageInactive;
	}
	
	public String getHelperMessage() {
		// Picks the active or inactive message by the current flag and falls back to a default
		// text when that message is null or empty. E.g. Ann Lee, active, with no message gives
		// "[Ann Lee]: Is available right now!".
		String msg = isHelperActive()?getHelperMessageActive():getHelperMessageInactive();
		if(msg == null || msg.length() == 0) {
			msg = isHelperActive()?"Is available right now!":"Is unavailable right now";
		}
		return String.format("[%s %s]: %s",getFirstName(), getLastName(), msg);
	}

}

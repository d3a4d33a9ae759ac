/*
 * Tracks club member activity and handles signup and validation of club accounts in the
 * RT_CLUB_MEMBER table. Instance methods live on a lazily built singleton, and a flush hook
 * registered at class load drops that singleton so the next getInstance builds a fresh one.
 * setMemberLastActivity stamps last_activity, and getActiveMembers reads back members active in
 * the last hour who also have session messages. The static signup inserts a member under a newly
 * generated client id and mails an HTML link carrying that id. validateAccount sets the validated
 * flag that the email/password lookup in CollabClubMemberInfo requires.
 */
package belroria.collab.club;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.collab.CollabManager;
import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.mail.SbMailManager;

public class CollabClubManager {

	/**
	 * Cached singleton; set back to null by the flush hook so it can be rebuilt.
	 */
	static private CollabClubManager __instance;
	
	static public CollabClubManager  getInstance() {
		// Builds the manager on the first call and again on the first call after a flush.
		if(__instance == null) {
			__instance = new CollabClubManager();
		}
		return __instance;
	}
	
	Logger _logger = LoggerFactory.getLogger(this.getClass());
	
	static {
		// Runs once when the class loads; each flush clears the cached instance, and the next
		// getInstance creates a new one.
		BelroriaFlusher.getInstance().addFlushable(
				new Flushable() {
					@Override
					public void flush() {
						__instance = null;
					}
				}
		);		
	}
	
	List<String> _activeMembers = new ArrayList<String>();

	private CollabClubManager() {
	}
	
	
	/**
	 * Works on the caller's connection and releases only its own statement, so the caller keeps
	 * ownership of the connection. Failures are logged as warnings and not rethrown.
	 */
	public void setMemberLastActivity(Connection conn, String clientId) {
		
		PreparedStatement stmt = null;
		try {
			String sql = "update RT_CLUB_MEMBER set last_activity = now()" +
					" where client_id = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, clientId);
			
			int cnt = stmt.executeUpdate();
			// Zero rows updated means no member has this client id; that case is logged at info
			// level only.
			if(cnt == 0)
				_logger.info("could not update activity for client.  No such client_id: " + clientId);

		} catch (Exception e) {
			_logger.warn("Could not set last_activity for: " + clientId, e);
		} finally {
			SqlUtilities.releaseResources(null, stmt, null);
		}
		
	}
	
	public List<String> getActiveMembers() throws BelroRiaException {
		
		
		// Joins members to session messages on client id and keeps those whose last_activity is
		// within one hour of the database's now(). DISTINCT collapses a member with many messages
		// into one entry, and members with no message row are left out.
		String sql = 
				"select distinct c.client_id " +
				"from   RT_CLUB_MEMBER c,RT_SESSION_MESSAGES m " +
				"where  last_activity > DATE_SUB(now(), interval 1 HOUR) " +
				"and    c.client_id = m.cid ";		
		
		
		Connection conn = null;
		Statement stmt = null;
		List<String> users = new ArrayList<String>();
		try {
			// Pooled connection, released with the statement in finally; the list comes back empty
			// when nothing matches.
			conn = HMConnectionPool.getConnection();
			stmt= conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				users.add(rs.getString(1));
			}
			return users;
		}catch(SQLException se) {
			// SQL failures surface to callers as BelroRiaException.
			throw new BelroRiaException(se, "Could not get active members");
			
		} finally {
			SqlUtilities.releaseResources(null, stmt, conn);
		}				
	}
	
	/**
	 * Sign the user up to be a member of CollabClub
	 * @param email
	 * @param first
	 * @param last
	 * @param nickname
	 * @param password
	 * @return client_id
	 * @throws Exception
	 */
	public static String signup(String email, String first, String last, String nickname, String password) throws Exception
	{
		// Uses the data source connection rather than the pool; the finally block closes only the
		// prepared statement.
		Connection conn 	= BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection();
		String sql 			= "insert into RT_CLUB_MEMBER (client_id, email, first,last,nickname, password, private_session) values (?,?,?,?,?,?,'')";
		PreparedStatement pStat = conn.prepareStatement(sql);
		
		// The id is generated before the insert so the same value is stored, mailed in the link
		// and returned.
		String client_id 		= CollabManager.getInstance().createClientId();
		
		try
		{
			// Every field is trimmed before storing, so a null argument throws here.
			// private_session is stored as an empty string.
			pStat.setString(1, client_id.trim());
			pStat.setString(2, email.trim());
			pStat.setString(3, first.trim());
			pStat.setString(4, last.trim());
			pStat.setString(5, nickname.trim());
			pStat.setString(6, password.trim());
			pStat.execute();
			
			// send a validate account email
			String Subject = "Belroria club signup";
			String host = BelroRiaProperties.getInstance().getBelroRiaHomeURI() + "/";
			StringBuffer EmailText = new StringBuffer();
			// Names pass through escapeHtml before entering the HTML body; e.g. first name "<b>"
			// appears as "&lt;b&gt;".
			EmailText.append("<h3>" + escapeHtml(first) + " " + escapeHtml(last) + ",</h3><br>");
			EmailText.append("Welcome to Belroria Collab Club. Please click the following link to validate your account ");
			EmailText.append("<br><br><a href=\"" + host + "collab/club/_validate_account.jsp?client_id=" + client_id);
			EmailText.append("\">Validate Account</a><br><br>");
			EmailText.append("If that click doesn't work, please copy the following link");
			EmailText.append(" and paste it in your favorite web browser.<br><br>");
			EmailText.append(host + "collab/club/_validate_account.jsp?client_id=" + client_id);
			EmailText.append("<br><br>Thank You,<h4>Tutorsite.example</h4>");	
			String[] asEmail = { email};
			
			
			try {
				// Sent only after the insert has executed, so a mail failure is rethrown to the
				// caller even though the member row already exists.
				SbMailManager.getInstance().sendMessage(Subject,EmailText.toString(), asEmail,"admin@tutorsite.example","text/html" );
			
				
			} catch (Exception e)
			{
				throw e;
			}
		} catch (Exception err)
		{
			throw err;
		} finally
		{
			pStat.close();
		}
		
		return client_id;
	}
	
	
	/**
	 * Replaces the five HTML-special characters with entities and copies every other character;
	 * e.g. Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;. A null argument throws.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Mark the CollabClub account as validated
	 * @param client_id
	 * @return true if an account was updated
	 * @throws Exception
	 */
	public static boolean validateAccount(String client_id) throws Exception
	{
		// Stays true unless the update touches zero rows, e.g. an unknown client id returns false.
		boolean rt = true;
		Connection conn 	= BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection();
		String sql 			= "update RT_CLUB_MEMBER set validated=1 where client_id=?";
		PreparedStatement pStat = conn.prepareStatement(sql);		
		
		try
		{
			pStat.setString(1, client_id);
			int result = pStat.executeUpdate();
			if(result ==0)
				rt = false;	
			
		} catch (Exception err)
		{
			throw err;
		} finally
		{
			pStat.close();
		}
		
		return rt;
	}	

}

/*
 * Wraps a fixed SocialUser as a SocialExtension and chooses which extension a client gets.
 * getSocialExtensionForClient looks up the client id in FB_USERS. When a row matches, it fetches
 * that Facebook uid's user info through HmFaceBookManager and returns a
 * SocialExtensionImplFaceBook. In every other case it returns one shared default extension.
 */
package belroria.collab.social;

import com.facebook.api.schema.User;

import belroria.BelroRiaProperties;
import belroria.facebook.HmFaceBookManager;
import belroria.facebook.SocialExtensionImplFaceBook;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocialExtensionImplDefault implements SocialExtension {
	
	SocialUser user;
	static Logger logger = LoggerFactory.getLogger(SocialExtensionImplDefault.class);

	/** Create SocialExension object
	 * 
	 */
	public SocialExtensionImplDefault(SocialUser user) {
		this.user = user;
	}

	
	public SocialUser getUser() {
		return user;
	}


	public void setUser(SocialUser user) {
		this.user = user;
	}


	public SocialUser getUserInfo() throws Exception{
		return this.user;
	}
	
	/** Answer string representation
	 * 
	 */
	public String toString() {
		return String.format("%s %s", user.getUid(), user.getFirstName());
	}
	
	/**
	 * Built once at class load; every client without an FB_USERS row, and every lookup that fails,
	 * receives this same instance.
	 */
	static SocialUser _defaultUser = new SocialUser(new Long(0),"","","","not defined");
	static SocialExtension _defaultSocialExtension = new SocialExtensionImplDefault(_defaultUser);
	
	/** Get social extension for client id
	 * 
	 * @param clientId
	 * @return
	 */
	public static SocialExtension getSocialExtensionForClient(String clientId) {
		try {
			Connection conn = BelroRiaProperties.getInstance()
					 .getDataSourceObject().getSbDBConnection().getConnection();
			
			PreparedStatement stmt = conn.prepareStatement("select fb_uid, client_id from FB_USERS where client_id = ?");
			try {
				stmt.setString(1, clientId);
				ResultSet rs = stmt.executeQuery();
				// Only the first matching row is used, and its first column is the Facebook uid
				// passed to the manager.
				if (rs.next()) {
	                User user = HmFaceBookManager.getInstance().getUserInfo(rs.getLong(1));
					return new SocialExtensionImplFaceBook(user);
				}
				
			}
			finally {
				stmt.close();
			}
		}
		catch(Exception e) {
			// Any failure, from the connection, the query or the Facebook call, is logged at info
			// level and falls through to the default.
			logger.info("Error getting social extension for: " + clientId, e);
		}
		
		return _defaultSocialExtension;
	}
}

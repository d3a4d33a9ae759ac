package belroria.collab;

import com.facebook.api.schema.User;

import belroria.BelroRiaException;
import belroria.collab.social.SocialExtension;
import belroria.facebook.SocialExtensionImplFaceBook;
import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.util.SbException;

/**
 * Manage all collaborative sessions...
 * 
 * <p>
 * We just use a hashtable for now, but could expand to encapsulate the storage
 * i.e. database storage if it is demonstrated to be needed
 * 
 * 
 */
public class CollabSessionManager {

    /**
     * Lazily created singleton. The static block clears it on flush, so the next getInstance call
     * starts with an empty session map.
     */
    private static CollabSessionManager __instance;

    /**
     * Get instance
     * 
     * @return instance
     */
    public static synchronized CollabSessionManager getInstance() {
        if (__instance == null) {
            __instance = new CollabSessionManager();
        }
        return __instance;
    }
    static {
        // Registered once, when the class loads. A flush only drops the instance, so sessions held
        // in the map are forgotten rather than invalidated.
        BelroriaFlusher.getInstance().addFlushable(new Flushable() {  public void flush() { __instance=null; } } );
    }

    /**
     * Keyed by session id. Both getCollabSession and addCollabSession insert, so the last put for
     * a sid replaces any earlier session.
     */
    Map<Integer, CollabSession> collabSessions;

    /** logging */
    Logger _logger = LoggerFactory.getLogger(CollabSessionManager.class);

    /** prevent construction */
    private CollabSessionManager() {
        this.collabSessions = new HashMap<Integer, CollabSession>();
    }

    /**
     * Return a CollabSession for the <code>Integer<code> sid (session id)
     * passed in, creating and registering a new one if none exists.
     * 
     * @param sid
     *            session id to retrieve
     * @return CollabSession for 'sid' passed in
     * @throws BelroRiaException
     *             If the session could not be created
     */
    public synchronized CollabSession getCollabSession(Integer sid) throws BelroRiaException {
        // An unknown sid never yields null. It yields a new session, which is registered before it
        // is returned.
        CollabSession collab = collabSessions.get(sid);
        if (collab == null) {
            collab = new CollabSession(sid);
            collabSessions.put(sid, collab);
        }
        return collab;
    }

    /**
     * Return if sid is a known CollabSession.
     * 
     * @param sid
     *            session id
     * @return if known or not to the manager
     */
    public boolean isDefined(int sid) {
        // Checks only this in-memory map, not any stored session data.
        return this.collabSessions.containsKey(new Integer(sid));
    }

    /**
     * Add a CollabSession to the manager.
     * 
     * <p>
     * Key given by session.getSessionKey().sid is mapped to session given
     * 
     * @param session
     *            CollabSession to add
     */
    public void addCollabSession(CollabSession session) {
        synchronized (this) {
            collabSessions.put(session.getSessionKey().sid, session);
        }
    }

    /**
     * Fast access to all currently active sessions.
     * 
     * @return Array of _all_ active CollabSession.
     */
    public synchronized CollabSession[] getAllActiveCollaborationSessions() {
        // Copies the values into a new array, so callers such as the watcher thread can remove
        // sessions while looping over the result.
        return collabSessions.values().toArray(new CollabSession[collabSessions.size()]);

    }


    /**
     * Simply remove from active collaboration session list
     * 
     * @param session CollabSession to mark inactive
     */
    public synchronized void removeCollabSessionAsActive(CollabSession session) {
        // Leaves the session object untouched. Only removeCollabSession also invalidates it.
        this.collabSessions.remove(new Integer(session.getSessionKey().getSid()));
    }
    
    /**
     * Remove a collaboration session from list of maintained collaboration
     * 
     * <p>
     * The session is also flagged as inactive.
     */
    public synchronized void removeCollabSession(CollabSession session) throws SbException {
        // Removed from the map before invalidation, so lookups no longer find it even if
        // invalidateSession throws.
        removeCollabSessionAsActive(session);
        session.invalidateSession();
    }

    /**
     * Get all chatters for all sessions.
     * 
     * @return List<CollabSessionClient> of chatters
     */
    public List<CollabSessionClient> getAllChatters() {
        // A client found in several sessions is listed once. The contains check relies on
        // CollabSessionClient equality and costs a scan of the list for every client.
        List<CollabSessionClient> chatters = new ArrayList<CollabSessionClient>();
        for (CollabSession session : getAllActiveCollaborationSessions()) {
            Collection<CollabSessionClient> clients = session.getAllClients();
            for (CollabSessionClient client : clients) {
                if (!chatters.contains(client)) {
                    chatters.add(client);
                }
            }
        }
        return chatters;
    }

    /**
     * Set a Facebook User as the user in a CollabSessionClient
     * 
     * @param clientId
     * @param fbUser
     * @throws Exception
     */
    public void setSessionClientFacebookUser(String clientId, User fbUser) throws Exception {
        // fbUser and its uid must be non-null, since this log line dereferences them before any
        // database work.
        _logger.info("Setting client facebook uid: " + clientId + ", " + fbUser.getUid().longValue());

        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = HMConnectionPool.getConnection();

            // Delete followed by insert replaces any earlier mapping this method stored for the
            // client id.
            st = conn.prepareStatement("delete from FB_USERS where client_id = ?");
            st.setString(1, clientId);
            int cnt = st.executeUpdate();
            st.close();

            st = conn.prepareStatement("insert into FB_USERS(client_id, fb_uid)values(?,?)");
            st.setString(1, clientId);
            st.setLong(2, fbUser.getUid().longValue());
            cnt = st.executeUpdate();

            // A failed insert is only logged, and the live clients below are still updated.
            if (cnt != 1) {
                _logger.info("Could not persist client/fb user connection");
            }
        } finally {
            SqlUtilities.releaseResources(null, st, conn);
        }
        
        // now make it active
        List<CollabSessionClient> chatters = getAllChatters();
        // This runs after the database work, so a SQL exception is thrown before any live client
        // changes. Every client whose id matches gets the extension.
        for (CollabSessionClient client : chatters) {
            if (client.getId().equals(clientId)) {
                _logger.info("Updating client to facebook UID: " + fbUser.getName());
                SocialExtension faceBookUser = new SocialExtensionImplFaceBook(fbUser);
                client.setFacebookUser(faceBookUser);
            }
        }        
    }
    
    /**
     * Get client for 'clientId' passed in.
     * 
     * @param clientId client id to check
     * @return CollabSessionClient found or null
     * @throws Exception
     */
    public CollabSessionClient getClient(String clientId) throws Exception {
        // Scans all clients of all active sessions and returns the first with an equal id. Returns
        // null when the client is in no active session.
        List<CollabSessionClient> clients = getAllChatters();
        for(CollabSessionClient client: clients) {
            if(client.getId().equals(clientId)) {
                return client;
            }
        }
        return null;
    }
    
    private static final String USERNAME_CID_MSG_TIME_SQL = 
	    "select distinct user_name, cid, a.mtime from RT_SESSION_MESSAGES,  " + 
			    "(select DATEDIFF(now(), max(message_time)) as mtime from RT_SESSION_MESSAGES where sid = ? and cid = ? ) a" + 
			    " where sid = ? ";
	      

    /**
     * Get a list of the last 5 collaboration sessions the client participated in.
     * 
     * @param clientId
     * @return List<String> of 'session_|_session_key_|_user_name_list_|_last access'
     * @throws Exception
     */
    public static List<String> findPreviousSessionsForClient(String clientId) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        PreparedStatement pst=null,prepGetSessionDate=null;
        ResultSet rs=null,rs1=null,rs2=null;
        
        try {

            conn = HMConnectionPool.getConnection();

            // Newest messages first, with at most five rows.
            String sql = "select distinct k.sid, k.sid_key  from RT_SESSION_MESSAGES m"
                    + " INNER JOIN RT_SESSION_KEYS k "
                    + " ON m.sid = k.sid "
                    + " where m.cid = ? "
                    + " order by m.message_time desc limit 5 ";
            
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, clientId);
            rs = stmt.executeQuery();
            
            List<String> hist = new ArrayList<String>();
         
            //                          1          2         3
            String sql_userNameList = "select distinct user_name, cid, a.mtime from RT_SESSION_MESSAGES,  " + 
    			    "(select DATEDIFF(now(), max(message_time)) as mtime from RT_SESSION_MESSAGES where sid = ? and cid = ? ) a" + 
    			    " where sid = ? ";

            // Prepared once and rebound for each session row. Parameters 1 and 3 both take the
            // sid.
            pst = conn.prepareStatement(sql_userNameList);
            
            while (rs.next()) {
        	int sid = rs.getInt(1);
        	
        	pst.setInt(1, sid);
        	pst.setString(2, clientId);
        	pst.setInt(3, sid);
        	
        	rs1 = pst.executeQuery();
        	StringBuilder sb = new StringBuilder();
        	// Stays "..." unless the client's own row in that session has a user name, since the
        	// age is read only from that row.
        	String when = "...";
        	
        	while(rs1.next()) {
        		String userName = rs1.getString(1);
        		// Rows without a user name are skipped entirely, including the client's own row.
        		if (userName == null || userName.length() == 0)
        			continue;
        		
        		String pcid = rs1.getString(2);
        		
        		// The client's own row only supplies the age in days. The client is not listed
        		// among the names.
        		if (pcid.equals(clientId)) {
        			int days = rs1.getInt(3);
        			when = formatWhenString(days);
        			continue;
        		}
        		
        		// Online means the other client is currently in some active session. Such names
        		// get a leading asterisk, e.g. "*ann, bob".
        		boolean isOnline = getInstance().getClient(pcid) != null;
        		if(sb.length() > 0) sb.append(", ");
        		
        		sb.append(String.format("%s%s", isOnline?"*":"", userName));
        	}
        	rs1.close(); rs1=null;
        	
            	// Example entry: "12|key|*ann, bob|yesterday".
            	hist.add(String.format("%s|%s|%s|%s", 
            		rs.getString(1),
            		rs.getString(2),
            		sb.toString(),
            		when));
        
            }

            return hist;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Each call releases its own result set and statement. Only the last one closes the
            // connection.
            SqlUtilities.releaseResources(rs2, prepGetSessionDate, null);
            SqlUtilities.releaseResources(rs1, pst, null);
            SqlUtilities.releaseResources(rs, stmt, conn);
        }
    }
    
    /**
     * Takes days since the client's last message. Zero or negative gives "Today", 3 gives "three
     * Days Ago", 10 gives "last week", and 20 gives "2 weeks " through integer division.
     */
    private static String formatWhenString(int days) {
        if (days < 1) {
        	return "Today";
        }
        
        if (days == 1) {
        	return "yesterday";
        }

    	if (days == 2) {
    		return "two Days Ago";
    	}

    	if (days == 3) {
    		return "three Days Ago";
    	}
    	
    	if (days == 4) {
    		return "four Days Ago";
    	}

    	if (days == 5) {
    		return "five Days Ago";
    	}

    	if (days == 6) {
    		return "six Days Ago";
    	}
        
        if (days < 14) {
    		return "last week";
        }
        
    	return days/7 + " weeks ";
    }
    
    /**
     * Lists other clients (different cid) who posted named messages in any session where this
     * client posted, newest message first.
     */
    private static final String PREV_COLLABORATORS_SQL = 
	    "select distinct m2.sid, k.sid_key, m2.cid, m2.user_name from RT_SESSION_MESSAGES m2," + 
			    " RT_SESSION_KEYS k, " + 
			      " (select distinct sid, cid from RT_SESSION_MESSAGES where cid = ?) m1" + 
			      " where k.sid = m1.sid  " + 
			       " and m2.sid = m1.sid  " + 
			       " and m2.cid <> m1.cid  " + 
			       " and m2.user_name <> ''" + 
			       " order by m2.message_time desc";

    /**
     * Return other tutors this user has previously worked with.
     * 
     * @throws Exception
     */
    public static List<CollaboratorInfo> findPreviousCollaboratorsForClient(String clientId)
            throws Exception {
        
        System.out.println("GETTING COLLABORATORS FOR: " + clientId);
        List<CollaboratorInfo> friends = new ArrayList<CollaboratorInfo>();
        
        Connection conn = null;
        PreparedStatement ps=null;
        ResultSet rs=null;
        try {
            conn = HMConnectionPool.getConnection();
            ps = conn.prepareStatement(PREV_COLLABORATORS_SQL);
            ps.setString(1, clientId);
            rs = ps.executeQuery();
            while(rs.next()) {
                
                int sid = rs.getInt(1);
                String sidKey = rs.getString(2);
                
                String friendId = rs.getString(3);
                String userName = rs.getString(4);
                
                CollaboratorInfo friend = null;
                // Rows for the same other client are merged into one entry. Entries stay in the
                // order of each client's newest message.
                for(CollaboratorInfo ci: friends) {
                    if(ci.getClientId().equals(friendId)) {
                        friend = ci;
                        break;
                    }
                }
                if(friend==null) {
                    friend = new CollaboratorInfo();
                    friend.setClientId(friendId);
                    friends.add(friend);                    
                }
                
                // Both adders ignore duplicates, so repeated rows add nothing new.
                friend.addUserName(userName);
                friend.addSid(sid,sidKey);
            }
            
            return friends;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            SqlUtilities.releaseResources(rs, ps, conn);
        }
    }
}

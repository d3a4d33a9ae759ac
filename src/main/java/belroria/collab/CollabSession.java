/*
 * Keeps one collaboration session's live state: a shared in-memory queue of pending messages, a
 * map of participating clients and one whiteboard chalk, alongside the database rows for the
 * session and its message history. Messages enter through addNewMessage, either from the chalk
 * methods here or from callers. Clients poll getNewMessages with their last-seen time, and
 * purgeRecords ages old entries out. The message list is guarded by its own monitor, and compound
 * operations on the participant map lock the map itself. Constructors either build the key
 * directly (from sid and key, or from JSON) or look it up in RT_SESSION joined to RT_SESSION_KEYS,
 * and every database method reads the sid from that key.
 */
package belroria.collab;

import com.sdicons.json.mapper.JSONMapper;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.ProblemID;
import org.json.JSONObject;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;
import belroria.whiteboard.Chalk;
import belroria.whiteboard.CollabExceptionChalkNotATutor;
import belroria.whiteboard.CollabExceptionChalkNotAvailable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.client.data.SbRecordSet;
import sb.util.SbException;
import sb.util.SbUtilities;

/**
* CollabSesssion represents a 'Chat Session'. This is a shared instance.
*
* It is responsible for taking received message and sending the results to the
* registered clients.
*
*/

public class CollabSession  {
	
	/**
	 * Pairs the numeric sid with the human key. The no-argument constructor leaves it null, so it
	 * must be set before any method that reads the sid.
	 */
	CollabSessionKey sessionKey;
	String creatorId;
	/**
	 * Stamped with the construction time by the (sid, key) and JSON constructors only.
	 */
	long lastUpdate;
	
	/**
	 * Its lastUpdate is restamped with wall-clock time on every addNewMessage, inside the
	 * newMessages lock.
	 */
	CollabSessionLastUpdate lastTimeMessageWasAdded = new CollabSessionLastUpdate(); 
	long createTime;
	/**
	 * Two minutes in milliseconds: 1000 * 60 * 2 = 120000.
	 */
	final static int MAX_AGE_WITH_NO_CLIENTS = 1000 * 60 * 2; 


	/**
	 * Pending messages shared by all clients of the session. Every access in this class
	 * synchronizes on the list itself, and entries leave only through purgeRecords.
	 */
	List<CollabMessageContext> newMessages = new ArrayList<CollabMessageContext>();
	Logger _logger = LoggerFactory.getLogger(CollabSession.class);
	/**
	 * One chalk per session. Its holder and lock flag are changed only by requestWhiteboardChalk
	 * and lockWhiteboardChalk.
	 */
	Chalk theChalk = new Chalk();
	
	
	/**
	 * Highest message time accepted by addNewMessage. It is used only to log messages that arrive
	 * with an older or equal time.
	 */
	long _newestMessage;


	/** Create a 'new' unassigned collaboration session.
	 * 
	 */
	public CollabSession() {
		// Every other constructor chains here, so createTime is always the construction instant.
		createTime = System.currentTimeMillis();
	}
	
	/** Create a collaboration session with the given id and key.
	 * 
	 */
	public CollabSession(int sid, String sidKey) {
		
		this();
		this.sessionKey = new CollabSessionKey(sid, sidKey);
		this.lastUpdate = System.currentTimeMillis();
	}
	
	public CollabSession(JSONObject json) {
		this();
		// The JSON must carry an int "sid" and a string "sidKey". Otherwise org.json's getInt or
		// getString throws.
		this.sessionKey = new CollabSessionKey(json.getInt("sid"), json.getString("sidKey"));
		this.lastUpdate = System.currentTimeMillis();
	}

	/** Is this session public
	 * 
	 * <p>Sid < 0 is special and it means that the session 
	 * is publicly available for anyone to connect.
	 * 
	 * @return true if the session is public
	 */
	public boolean isPublicSession() {
		// For example, sid -1 is public, while 0 and any positive sid are not. invalidateSession
		// moves key rows to sid -1.
		return this.getSessionKey().getSid() < 0;
	}

	/**
	 * With requestIt true, the chalk is assigned to the caller and the others are told in a chat
	 * line. With false, it is released unless locked. Either way the same chalk object is
	 * returned. Exceptions other than CollabExceptionChalkNotAvailable are wrapped in one.
	 */
	public Chalk requestWhiteboardChalk(CollabSessionClient client, boolean requestIt) throws CollabExceptionChalkNotAvailable {

		try {
			if (requestIt) {
				theChalk.setClient(client);
				_logger.info("Chalk was granted to: " + client);
				
				// let other know who has it
				String msg = String.format("$SYS$chat:message:%s:[%s] requests whiteboard ..", client.getId(), client.getName()); 
				CollabMessageContext solContext = new CollabMessageContext(client.getSession().getSessionKey().getSid(), System.currentTimeMillis(), null, msg, "$SYS$", null);
				// Only the requester is excluded, so everyone else sees the notice and the
				// requester does not receive its own announcement.
				solContext.setExcludeClient(client.getId());
				// The message goes to the session the client is bound to, which
				// registerOrReregisterClient sets to the registering session.
				client.getSession().addNewMessage(solContext);
			} else {
				
				// A release from someone other than the holder is only logged; it is not refused
				// on that account.
				if(theChalk.getClient() != client) {
					_logger.info("request to release chalk came from other than owner: " + client);
				}
				
				// While the chalk is locked, a release request is dropped silently, leaving the
				// holder unchanged and sending no message.
				if(theChalk.isLocked()) {					
					// then ignore this release request
				} else {
					theChalk.setClient(null);	
					_logger.info("Chalk has been released: " + client);
				
					// This notice has no exclusion, so the releasing client also receives it.
					CollabMessageContext solContext = new CollabMessageContext(client.getSession().getSessionKey().getSid(), System.currentTimeMillis(), null, "$SYS$whiteboard:chalk_released:" + client.getId(), "$SYS$", null);
					client.getSession().addNewMessage(solContext);
				}
			}
			
			return theChalk;
		} catch(CollabExceptionChalkNotAvailable ce) {
			throw ce;
		} catch(Exception e) {
			throw new CollabExceptionChalkNotAvailable(e, "Chalk could not be requested");
		}
	}

	/**
	 * The tutor check runs first. Locking takes the chalk for the caller, and unlocking clears the
	 * holder, even over another client's lock, which is only logged. Two notices follow, a
	 * whiteboard command and a chat line, and neither excludes anyone.
	 */
	public void lockWhiteboardChalk(CollabSessionClient client, boolean isLocked) throws CollabExceptionChalkNotATutor, CollabExceptionChalkNotAvailable {
		try {
			if (!client.isATutor()) {
				throw new CollabExceptionChalkNotATutor("Only tutors can lock the chalk");
			}

			if (theChalk.isLocked() && theChalk.getClient() != client) {				
				_logger.info("Chalk Is locked by another client: " + theChalk.getClient());
			}

			theChalk.setClient(isLocked ? client : null);
			theChalk.setLocked(isLocked);

			// notify other clients 
			{
				String command = isLocked ? "chalk_locked" : "chalk_unlocked";
				String msg = "$SYS$whiteboard:" + command + ":" + client.getId();
				CollabMessageContext solContext = new CollabMessageContext(client.getSession().getSessionKey().getSid(), System.currentTimeMillis(), null, msg, "$SYS$", null);
				client.getSession().addNewMessage(solContext);
			}
			
			// notify other clients 
			{
				String command = isLocked ? "locked" : "unlocked";
				String msg = String.format("$SYS$chat:message:%s:[%s] %s whiteboard ..", client.getId(), client.getName(), command); 
				CollabMessageContext solContext = new CollabMessageContext(client.getSession().getSessionKey().getSid(), System.currentTimeMillis(), null, msg, "$SYS$", null);
				client.getSession().addNewMessage(solContext);
			}
			
		} catch(CollabExceptionChalkNotATutor ct) {
			// Rethrown as is so callers can tell a role rejection from the wrapped
			// CollabExceptionChalkNotAvailable raised for any other failure.
			throw ct;
		} catch(Exception e) {
			throw new CollabExceptionChalkNotAvailable(e, "Chalk could not be locked or unlocked");
		}
	}
	
	
	/**
	 * Copies every stored message of the given session into this one with INSERT ... SELECT,
	 * rewriting only the sid. For example, with this sid 12 and the other session's sid 7, each
	 * row with sid 7 is duplicated with sid 12. Failures are logged, not thrown.
	 */
	public void addRecords(CollabSession session) throws Exception {
		String sql = new StringBuilder()
			.append("insert into RT_SESSION_MESSAGES(sid,cid,message,user_name,message_time,message_time_with_mills,pointer_xy,message_location,problemindex,step) ")
			.append(" SELECT ").append(this.sessionKey.sid).append(" as sid,cid,message,user_name,message_time,message_time_with_mills,pointer_xy,message_location,problemindex,step")
			.append(" from   RT_SESSION_MESSAGES ")
			.append(" where  sid = ").append(session.getSessionKey().getSid())
			.toString();
		
		PreparedStatement ps = null;
		try {
			ps = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection().prepareStatement(sql);
			ps.executeUpdate();
		} catch(Exception e) {
			_logger.info("Error while coping session messages",e);
		} finally {
			if (ps != null) {
				ps.close();
			}
		}		
	}
	
	/** Find an existing collaboration session using a key
	 * 
	 * @param humanKey
	 * @throws Exception
	 */
	public CollabSession(String humanKey) throws Exception {
		// Resolves the human key to a sid and creator by joining the session and key tables. A key
		// with no row raises BelroRiaException. Only the statement is closed here; the connection
		// comes from the data source object.
		this();		
		String sql = "select s.sid, s.client_id from RT_SESSION s, RT_SESSION_KEYS k where s.sid = k.sid and k.sid_key = ?";

		Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, humanKey);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				throw new BelroRiaException("There is no Collaboration Session using the key '" + humanKey + "'");
			}
			int sid = rs.getInt(1);
			sessionKey = new CollabSessionKey(sid, humanKey);
			creatorId = rs.getString(2);
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/** Find an existing collaboration session using its id
	 * 
	 * @param sessionId
	 * @throws BelroRiaException
	 */
	public CollabSession(int sessionId) throws BelroRiaException {
		// Looks the session up by sid through the connection pool. A missing row raises
		// CollabExceptionSessionDoesNotExist unchanged, any other failure is wrapped in
		// BelroRiaException, and statement and connection are released in every case.
		this();
	
		
		String sql = "select k.sid_key, s.client_id from RT_SESSION s, RT_SESSION_KEYS k where s.sid = k.sid and k.sid = ?";

		Connection conn = null;
		PreparedStatement ps=null; 
		try {
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, sessionId);
			
			ResultSet rs = ps.executeQuery();
			if(!rs.next()) {
				throw new CollabExceptionSessionDoesNotExist("There is no Collaboration Session using the key '" + sessionId + "'");
			}
			String humanKey = rs.getString(1);
			sessionKey = new CollabSessionKey(sessionId, humanKey);
			creatorId = rs.getString(2);
			
		} catch (CollabExceptionSessionDoesNotExist ce) {
			throw ce;
		} catch (Exception ex) {
			throw new BelroRiaException(ex, "Error creating collaboration session");
		} finally {
			 SqlUtilities.releaseResources(null, ps, conn);
		}
	}

	@Override
	public String toString() {
		try {
			// Counting clients goes through getAllClients; if that throws, the key alone is
			// returned with an error note.
			return getSessionKey() + ",   clients: " + getAllClients().size();
		} catch(Exception e) {
			e.printStackTrace();
			return getSessionKey() + " (errors getting info)";
		}
	}


	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public String getChatLink() throws SbException {
		// Appends the human key to a fixed prefix. getHumanKey is declared to throw SbException,
		// hence the throws clause.
		return "belroria.com/chat/" + this.sessionKey.getHumanKey(); 
	}

	/** Get information about the session data such as which book to load
	 * 
	 * @return
	 * @throws Exception
	 */
	public CollabSessionData getSessionLocationInfo() throws Exception {
		// The session must be active: a missing or inactive sid raises BelroRiaException before
		// any message is read.
		String sql1 = "select * from RT_SESSION where is_active = 1 and sid = " + this.sessionKey.getSid();
		SbRecordSet rs1 = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql1);

		if(rs1.getTotalRowCount() == 0) {
			throw new BelroRiaException("No such session '" + this.sessionKey.getSid() + "'");
		}
		// Only messages carrying a location count, newest first by mid, so row 0 is the latest
		// location.
		String sql2 = new StringBuilder().append("select *  from   RT_SESSION_MESSAGES m where sid = ").append(this.sessionKey.getSid()).append(" and message_location is not null ")
			.append(" order by mid desc")
			.toString();
		
		SbRecordSet rs2 = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql2);
        
        String book=null;
        String guid=null;
        // With no located message, book and GUID come from the session's own problemindex.
        if(rs2.getTotalRowCount() == 0) {
        	// use original problem initializer
        	ProblemID pid = new ProblemID(rs1.getRow(0).getString("problemindex"));
        	book = pid.getBook();
        	guid = pid.getGUID();
        	
        } else {
        	// use last message for context location
        	String locationInfo = rs2.getRow(0).getString("message_location");
        	MessageContextLocation lInfo = MessageContextLocation.fromJson(locationInfo);
        	// A "solution" location holds a problem id, split into book and GUID. Any other type
        	// holds the book directly and leaves guid null.
        	if(lInfo.getType().equals("solution")) {
        		ProblemID pid = new ProblemID(lInfo.getLocationString1());
        		book = pid.getBook();
        		guid = pid.getGUID();
        	} else {
        		book = lInfo.getLocationString1();
        	}
        }
        // For example, book "alg1" gives the URL "/help/bookindexes/alg1/".
        CollabSessionData sessionData = new CollabSessionData("/help/bookindexes/" + book + "/", guid, this.sessionKey); 
		return sessionData;
	}

	/**
	 * Value holder returned by getSessionLocationInfo. It is an inner class, so each instance
	 * needs an enclosing CollabSession.
	 */
	public class CollabSessionData {
		String url;
		String pid;
		CollabSessionKey sessionKey;
		String user;
		
		public CollabSessionData(String url, String pid, CollabSessionKey sk) {
			// The three-argument form leaves user null.
			this(url, pid,sk,null);
		}
		public CollabSessionData(String url, String pid, CollabSessionKey sk, String user) {
			this.url = url;
			this.pid = pid;
			this.sessionKey = sk;
			this.user = user;
		}
		public String getUser() {
			return user;
		}
		public void setUser(String user) {
			this.user = user;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getPid() {
			return pid;
		}
		public void setPid(String pid) {
			this.pid = pid;
		}
		public CollabSessionKey getSessionKey() {
			return sessionKey;
		}
		public void setSessionKey(CollabSessionKey sessionKey) {
			this.sessionKey = sessionKey;
		}


	    public String getJson() throws Exception {
	    // Converts this holder with JSONMapper and renders the result as text.
	    return JSONMapper.toJSON(this).render(true);
	    }
	}


	public static CollabSession lookupSession(String humanKey) throws Exception {
		// Same lookup as the String constructor, so an unknown key throws.
		return new CollabSession(humanKey);
	}
	public CollabSessionKey getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(CollabSessionKey sessionKey) {
		this.sessionKey = sessionKey;
	}
	
	
	public void removeAllClients() {
		// Clears only the in-memory map; the database rows are untouched.
		_participants.clear();
	}

	public void removeClient(CollabSessionClient client) {
		
		 // check so we can give error if not found
		if(this._participants.remove(client.getId()) == null) {
			_logger.info("Client not found to delete in session: " + client);
		}
	}


	/**
	 * Clears participants, then marks the session inactive and moves its key rows to sid -1.
	 * Afterward getSessionLocationInfo for this sid throws, and the sid-based constructor no
	 * longer finds a key row. Any failure is wrapped in SbException.
	 */
	public void invalidateSession() throws SbException {
		try {
			removeAllClients();
			Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection();
			Statement stmt = null;
			try {
				stmt= conn.createStatement();
				
				String sql = "update RT_SESSION set is_active = 0 where sid = " +this.getSessionKey().getSid();
				stmt.executeUpdate(sql);
				
				sql = "update RT_SESSION_KEYS set sid = -1 where sid = " + this.getSessionKey().getSid();
				stmt.executeUpdate(sql);
				
			} finally {
				stmt.close();
			}
		}
		catch(Exception e) {
			throw new SbException(e);
		}
	}
	
	public void removeAllMessages() throws SbException {
		try {
			// Deletes only the stored history; queued entries in newMessages stay until purged.
			String sql = "delete from RT_SESSION_MESSAGES where sid = " + this.sessionKey.getSid();
			Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection();
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				stmt.executeUpdate(sql);		
			} finally {
				stmt.close();
			}
		} catch(Exception e) {
			throw new SbException(e);
		}
	}

	public List<CollabMessageContext> getAllMessages() throws SbException {
		// Default cap of 40 messages.
		return getAllMessages(40);
	}
	
	/** Get all the message in this session from the database
	 * 
	 * 
	 * @return
	 * @throws SbException
	 */
	public List<CollabMessageContext> getAllMessages(int limit) throws SbException {
		
		// Fetches the newest limit rows by message_time, then re-sorts them with
		// CollabMessageContext's natural order. For example, with 100 stored and limit 40, only
		// the 40 most recent are returned. The limit is concatenated into the SQL as an int.
		String sql = "select user_name, message, message_time_with_mills,problemindex, message_location,pointer_xy,sid,equation_resource "
		+ " from RT_SESSION_MESSAGES where  sid = ? ORDER BY message_time desc LIMIT " + limit;

		Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection();
		PreparedStatement ps = null;

		try {
			_logger.debug("Connecting to session: " + getSessionKey());

			List<CollabMessageContext> data = new ArrayList<CollabMessageContext>();

			ps = conn.prepareStatement(sql);

			ps.setInt(1, getSessionKey().getSid());

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String msgFrom = rs.getString(1);
				String msg = rs.getString(2);
				long msg_date = rs.getLong(3);

				String messageLocation = rs.getString(5);
				String pointerXy = rs.getString(6);
				int sid = rs.getInt(7);

				// A row that cannot become a message is logged and skipped so the rest of the
				// history still loads.
				try {
					CollabMessageContext solContext = new CollabMessageContext(sid, msg_date, messageLocation, msg, msgFrom, pointerXy);
					data.add(solContext);
				} catch(BelroRiaException hme) {
					_logger.info("Error add message to session", hme);
				}
			}

			if (data.size() == 0) {
				// An empty history still returns one placeholder message, so the list is never
				// empty.
				data.add(new CollabMessageContext(getSessionKey().getSid(), System.currentTimeMillis(), null, "-- No Messages In Session -- ", "BELRORIA", null));
			} else {
				Collections.sort(data);				
			}
			
			// Appended after sorting, so the sync marker is always the last element, stamped with
			// the current time.
			CollabMessageContext syncMessage = new CollabMessageContext(getSessionKey().getSid(), System.currentTimeMillis(), null, "-- Sync Message -- ", "$SYS$", null);
			data.add(syncMessage);
		
			return data;
		} catch (Exception ex) {
			throw new SbException(ex);
		} finally {
			try {
				// Close failures are swallowed, including when ps is still null because
				// prepareStatement threw, so they do not replace the result or the original
				// SbException.
				ps.close();
			} catch (Exception ex) {
			}
		}
	}

	/** Add a new message to the session. These are processed and then given to clients
	 * 
	 * @param solContext
	 */
	public void addNewMessage(CollabMessageContext solContext) {
		// Under the list lock, duplicates (by equals) are logged but still appended. A time at or
		// below _newestMessage is logged as out of order yet still appended: with newest 1000, a
		// message at 900 is queued.
		synchronized(newMessages) {
			
			_logger.debug(String.format("Add message to (%d) to session: %s, %s, %s", newMessages.size(), this.getSessionKey(), solContext.getMessageTime(), solContext));
			if(newMessages.contains(solContext)) {
				_logger.info("Duplicate context added to " + this.getSessionKey() + ": " + solContext);
			}
			
			long messageTime = solContext.getMessageTime();

			if(messageTime > _newestMessage) {
				_newestMessage = solContext.getMessageTime();						
			} else {
				_logger.debug("Message added out of order: " + solContext);
			}
			
			newMessages.add(solContext);			
			lastTimeMessageWasAdded.lastUpdate = System.currentTimeMillis();
		}
	}

	/** Purge records that are older than the given age
	 * 
	 * @param maxAge
	 */
	public synchronized void purgeRecords(long maxAge) {
		synchronized(newMessages) {
		CollabMessageContext[] solContexts = newMessages.toArray(new CollabMessageContext[newMessages.size()]);
		long now = System.currentTimeMillis(); 
		for (CollabMessageContext context : solContexts) {
			long age = now - context.getMessageTime();
			if(age > maxAge) {
				_logger.debug(String.format("purging record (age=%d): %s ", age, context));
				newMessages.remove(context);
			}
		}
		}
	}

	/**
	 * Map clientId to the client for all known clients in this session
	 */
	Map<String, CollabSessionClient> _participants = Collections.synchronizedMap(new HashMap<String, CollabSessionClient>());
	/**
	 * Get-or-create runs under the map's monitor, so concurrent calls with one id share a single
	 * client object. The name is overwritten on every call, outside the lock.
	 */
	public CollabSessionClient registerOrReregisterClient(String clientId, String name) {
		CollabSessionClient client;
		synchronized(_participants) {
			client = _participants.get(clientId);
			if(client == null) {
				client = new CollabSessionClient(clientId, this);
				_participants.put(clientId, client);
			}
		}
		client.setName(name);
		return client;
	}
	public Collection<CollabSessionClient> getAllClients() {
		// Returns a snapshot. Iterating a synchronizedMap's values requires holding the map's
		// lock, which is done here.
		List<CollabSessionClient> allClients = new ArrayList<CollabSessionClient>();
		synchronized(_participants) {
			for(CollabSessionClient client: _participants.values()) {
				allClients.add(client);
			}
		}
		return allClients;
	}
	public void removeClient(String cid) {
		// Unlike removeClient(CollabSessionClient), a missing id passes silently.
		_participants.remove(cid);		
	}
	
	/** Get all new changes for this session since last update
	 * 
	 * @param lastUpdate
	 * @return
	 */
	public CollabMessageContext[] getNewMessages(long lastUpdate) {
		
		// Only strictly newer messages qualify: with lastUpdate 1000, a message at 1000 is skipped
		// and one at 1001 is returned. The array is new, but the message objects are the shared
		// queue entries.
		List<CollabMessageContext> changes = new ArrayList<CollabMessageContext>();
		synchronized(newMessages) {
			for (CollabMessageContext context : newMessages) {
				if (context.getMessageTime() > lastUpdate) {
					_logger.debug(this.getSessionKey() + " collab session has new message");
					_logger.debug(String.format("%s < %s", new Date(context.getMessageTime()), new Date(lastUpdate)));
					changes.add(context);
				}
			}
		}
		return changes.toArray(new CollabMessageContext[changes.size()]);
	}

}

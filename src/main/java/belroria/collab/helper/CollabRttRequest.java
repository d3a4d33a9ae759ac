/*
 * Holds one tutor request from RT_TUTOR_REQUEST. It is either loaded by id through its own query
 * or filled from a row that CollabHelperQueueView has already read. The stored book title keeps
 * the book code and title together, separated by a colon, and getBook and getBookTitle split it on
 * demand. Category is kept in the underscored form that queue views compare subjects against. The
 * other members are plain accessors with no checks.
 */
package belroria.collab.helper;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.collab.NoSuchCollabClubMemberException;

import java.util.Date;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.util.SbUtilities;

public class CollabRttRequest {
	/**
	 * Stays 0 after the value-based constructor until setRequestId is called.
	 */
	int requestId;
	String userName;
	String password;
	boolean active;
	Date requestTime;
	String assignedSession;
	String category;
	String bookTitle;
	String locationInfo;
	String sidKey;
	String assignedTutor;
	String clientId;
	String subscriberId;
	String specialCode;
	
	/**
	 * Leaves every field at its default, for callers to fill through the setters.
	 */
	public CollabRttRequest() {
	
	}
	
	/**
	 * Loads the single row for this id. A missing row raises BelroRiaException naming the id. Any
	 * other failure becomes NoSuchCollabClubMemberException carrying clientId, which is null if
	 * the failure came before it was read.
	 */
	public CollabRttRequest(int requestId) throws Exception {
		this.requestId = requestId;
		try {
			// requestId is an int, so it goes into the SQL text directly. category_nospaces is
			// read in place of category.
			final String sql = "select *,replace(replace(category, ' ', '_'), ':','_') as category_nospaces  from RT_TUTOR_REQUEST where request_id = " + requestId;
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("",sql);
			if(rs.getTotalRowCount() == 0) {
				throw new BelroRiaException("No such RTT request: " + requestId);
			}
			SbRecordSetRow r = rs.getRow(0);
			userName = r.getString("user_name");
			password = r.getString("password");
			active = SbUtilities.getBoolean(r.getColumnValue("active"));
			requestTime = SbUtilities.getDate(r.getColumnValue("request_time"));
			assignedSession = r.getString("assigned_session");
			category = r.getString("category_nospaces");
			bookTitle = r.getString("book_title");
			locationInfo = r.getString("location_info");
			sidKey = r.getString("sid_key");
			assignedSession = r.getString("assigned_session");
			clientId = r.getString("client_id");
			subscriberId = r.getString("subscriber_id");
			// assignedTutor is not read by this constructor and stays null.
			specialCode = r.getString("special_code");
			
		}
		catch(BelroRiaException hme) {
			throw hme;
		}
		catch(Exception e) {
			throw new NoSuchCollabClubMemberException(clientId);
		}
	}

	/**
	 * requestId is not a parameter, so callers set it afterwards. sessionId becomes the assigned
	 * session, and book is kept as the raw colon-joined title.
	 */
	public CollabRttRequest(String userName, String password,
			boolean active, Date requestTime, String sessionId, String category,
			String book, String location, String sidKey,
			String assignedTutor, String clientId, String subscriberId,
			String specialCode) {
		super();
		this.userName = userName;
		this.password = password;
		this.active = active;
		this.requestTime = requestTime;
		this.assignedSession = sessionId;
		this.category = category;
		this.bookTitle = book;
		this.locationInfo = location;
		this.sidKey = sidKey;
		this.assignedTutor = assignedTutor;
		this.clientId = clientId;
		this.subscriberId = subscriberId;
		this.specialCode = specialCode;
		
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Requests built by CollabHelperQueueView carry an empty password. Only the id constructor
	 * reads the stored one.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Date getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(Date requestTime) {
		this.requestTime = requestTime;
	}

	public String getAssignedSession() {
		return assignedSession;
	}

	public void setAssignedSession(String sessionId) {
		this.assignedSession = sessionId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getBookTitle() {
		// Returns the part after the colon, e.g. "Algebra One" for "alg1:Algebra One".
		return SbUtilities.getToken(bookTitle,2,":");
	}
	
	public String getBook() {
		// The part before the colon is the book code that CollabHelperQueueView matches against
		// its book restriction.
		return SbUtilities.getToken(bookTitle,1,":");
	}

	public void setBookTitle(String book) {
		this.bookTitle = book;
	}

	public String getLocationInfo() {
		return locationInfo;
	}

	public void setLocationInfo(String location) {
		this.locationInfo = location;
	}

	public String getSidKey() {
		return sidKey;
	}

	public void setSidKey(String sidKey) {
		this.sidKey = sidKey;
	}

	/**
	 * Requests built from a queue view row hold the assigned session here. The id constructor
	 * leaves it null.
	 */
	public String getAssignedTutor() {
		return assignedTutor;
	}

	public void setAssignedTutor(String assignedTutor) {
		this.assignedTutor = assignedTutor;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	public String getSpecialCode() {
		return specialCode;
	}

	public void setSpecialCode(String specialCode) {
		this.specialCode = specialCode;
	}

	public int getRequestId() {
		return requestId;
	}

	/**
	 * Needed after the value-based constructor, which has no id. Queue position lookups compare
	 * against this value.
	 */
	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}
	
}

/*
 * Describes one helper's slice of the tutor request table by up to five restriction values: client
 * id, subject, book, subscriber id and special code. The queue id comes from those values through
 * makeKey. getQuerySql turns them into a query for recent, active, unassigned requests that either
 * name this queue or are unrouted and match the restrictions. getRequests, getRequestsAsXml and
 * the position and wait-time methods all run that query, so they share its filter and its
 * request_id order. Label text and tutor counts come back through CollabHelperQueueManager's list
 * of active helpers.
 */
package belroria.collab.helper;

import belroria.BookInfoManager;
import belroria.BelroRiaException;
import belroria.BelroRiaExceptionUserUnknown;
import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;
import belroria.collab.club.CollabClubMemberInfo;
import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.client.data.SbRecordSetToXML;
import sb.util.SbUtilities;

/** This Class decides which view of the RT request queue
 *   will be sent to a helper
 */
public class CollabHelperQueueView {

	/**
	 * Key for CollabHelperQueueManager's map, and the value compared with helper_queue in the
	 * request query.
	 */
	String queueId;
	String label;
	String clientId;
	String subject;
	String book;
	String subscriberId;
	String specialCode;
	
	
	static Logger __logger = LoggerFactory.getLogger(CollabHelperQueueView.class);
    /**
     * A request drops out of every query once its age, counted in whole minutes, reaches this
     * value.
     */
    static final int MAX_MINUTES_REQUEST_AGE=200;
	
	
	/**
	 * Sets only the id. All restriction fields stay null, so the query restriction falls back to 1
	 * = 1 and wouldContainThisRequest accepts any request.
	 */
	public CollabHelperQueueView(String id) {
		queueId = id;
	}
	
	public CollabHelperQueueView(String clientId, String subject, String book, String subscriberId, String specialCode) {
		this.clientId = clientId;
		this.subject = subject;
		this.book = book;
		this.subscriberId = subscriberId;
		this.specialCode = specialCode;
		queueId = makeKey(clientId,subject,book,subscriberId,specialCode);
	}
	
	/**
	 * Joins the five values with ", ", so a null shows as "null", e.g. "c1, math, null, null,
	 * null", and passes that text to makeGUID.
	 */
	public static String makeKey(String clientId, String subject, String book, String subid,String specialCode) {
		return BelroRiaUtilities.makeGUID(clientId + ", " + subject + ", " + book + ", " + subid + ", " + specialCode);
	}
	
	/**
	 * Rebuilds the key from the fields instead of returning queueId. It can therefore differ from
	 * getQueueId after setQueueId, or for the id-only constructor.
	 */
	public String toString() {
		return makeKey(clientId,subject,book,subscriberId,specialCode);
	}
	
	
	protected String getQuerySql() {
		String restriction = "";
		// Book takes precedence, so a subject is ignored here whenever a book is set. Book "alg1"
		// matches titles stored as "alg1:" followed by anything.
		if(isSpecified(book)) {
			restriction += "  book_title like '" + quoteLiteral(book) + ":%' ";
		}
		else if(isSpecified(subject)) {
			// Category is compared with spaces and colons turned into underscores, the same form
			// the query returns as category_nospaces.
			restriction += " replace(replace(category, ' ', '_'), ':','_') = '" + quoteLiteral(subject) + "' ";
		}
		// Special code and subscriber id are each joined with AND onto whatever restriction exists
		// so far.
		if(isSpecified(specialCode)) {
			if(restriction.length() > 0)
				restriction += " AND ";
			restriction += " special_code = '" + quoteLiteral(specialCode) + "' ";
		}
		if(isSpecified(subscriberId)) {
			if(restriction.length() > 0)
				restriction += " AND ";
			restriction += " subscriber_id = '" + quoteLiteral(subscriberId) + "' ";
			
		}
		// make sure something is there
		if(restriction.length() == 0) {
			// With no restrictions, every unrouted request matches, and the nested AND ( ... )
			// still holds a valid condition.
			restriction = "1 = 1 ";
		}
		
		// A request qualifies when it is active, has no assigned session and is under the age
		// limit. It must also either name this queue in helper_queue, or have no helper_queue and
		// meet the restriction. Ordering by request_id gives the queue position used by the
		// counting methods below.
		final String sql =
			" select request_id, subscriber_id,client_id, active,user_name," +
			"assigned_session,category,book_title,location_info,sid_key,special_code " +
			" ,replace(replace(category, ' ', '_'), ':','_') as category_nospaces" +
			" ,request_time, date_format(request_time, '%r') as request_time_formatted,  helper_queue, " +
			" minute(now()) - minute(request_check) as request_check_last from   RT_TUTOR_REQUEST " +
			" WHERE (          floor(time_to_sec(timediff(now(), request_time))/60) <  " + MAX_MINUTES_REQUEST_AGE +
			"          AND active = 1 AND (assigned_session is null or assigned_session = '')        )        " +
			"AND (                helper_queue = '" + getQueueId() + "' " +
			"               OR " +
			"               ( " +
			"                   (helper_queue is null or helper_queue = '') " +
			"                   AND ( " +	restriction + 
			"                   ) " +
			"               ) " +
			"       ) " +
			" ORDER BY request_id";

		return sql;
	}
	
	private boolean isSpecified(String s1) {
		return s1 != null && s1.length() > 0;
	}
	
	/**
	 * Doubles backslashes and single quotes so the value stays inside the quoted SQL literal, e.g.
	 * O'Neil becomes O''Neil.
	 */
	private static String quoteLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	public List<CollabRttRequest> getRequests() throws BelroRiaException {

		try {
			final String sql = getQuerySql();
			List<CollabRttRequest> requests = new ArrayList<CollabRttRequest>();
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("",sql);
			for(int i=0;i<rs.getTotalRowCount();i++ ) {
				SbRecordSetRow r = rs.getRow(i);
				// The password is left empty, and assigned_session fills both the session and the
				// assigned tutor slots. Category comes from the underscored column.
				CollabRttRequest request = new CollabRttRequest(r.getString("user_name"),
										  "", // password
										  SbUtilities.getBoolean(r.getString("active")),
										  SbUtilities.getDate(r.getColumnValue("request_time")),
										  r.getString("assigned_session"),
										  r.getString("category_nospaces"),
										  r.getString("book_title"),
										  r.getString("location_info"),
										  r.getString("sid_key"),
										  r.getString("assigned_session"),
										  r.getString("client_id"),
										  r.getString("subscriber_id"),
										  r.getString("special_code")
										);
				// The row constructor takes no id, so it is set here. Without it, position lookups
				// would compare against 0.
				request.setRequestId(SbUtilities.getInt(r.getString("request_id")));
				requests.add(request);
			}
			return requests;
		}
		catch(Exception e) {
			throw new BelroRiaException(e,"Error getting request");
		}
	}
	
	
	/** Return the RT_TUTOR_REQUEST results as a RecordSet XML response.
	 * 
	 * @return
	 * @throws BelroRiaException
	 */
	public String getRequestsAsXml() throws BelroRiaException {

		try {
			final String sql = getQuerySql();
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("",sql);
			rs.getInfo().setSourceSQL("");
			String xml = SbRecordSetToXML.toXML(rs);
			return xml;
		}
		catch(Exception e) {
			throw new BelroRiaException(e,"Error getting request");
		}
	}	

	
	
	public String getLabel() {
		
		try {
			String label = "";
			// The first specified field wins, in the order subscriber, book, subject. For example,
			// subject "math" alone gives "Public math help".
			if(isSpecified(subscriberId)) {			
				try {
					BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber(subscriberId);
					
				    label = "Students of " + sub.getSchoolType();
				}
				catch(BelroRiaExceptionUserUnknown huk) {
					// A subscriber id that cannot be found still yields a label instead of
					// failing.
					label = "Students of unknown school: " + subscriberId;
				}
			}
			else if(isSpecified(book)) {
				label = String.format("Public help for book '%s'",BookInfoManager.getInstance().getBookInfo(book).getTitle());
			}
			else if(isSpecified(subject)) {
				label = "Public " + subject + " help";
			}
			else {
				label = "Public help";
			}
			
			// Each call queries the active helpers again, then appends one div per watcher's
			// message. With two watchers, the result is the base label followed by two div
			// elements.
			List<CollabClubMemberInfo> watchers = CollabHelperQueueManager.getInstance().getHelpersWatchingQueueView(this);
			String memberMessages = "";
			for(CollabClubMemberInfo m: watchers) {
				memberMessages += "<div> " + m.getHelperMessage() + "</div>";
			}
			
			return label + memberMessages;
		}
		catch(Exception e) {
			// Any other failure falls back to the queue key from toString.
			e.printStackTrace();
			return toString();
		}
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	/** True if this view would contain the request passed in
	 *    
	 * @param request
	 * @return
	 */
	public boolean wouldContainThisRequest(CollabRttRequest request) {
		// Each specified field must equal the request's value. Both subject and book are checked
		// when both are set, and helper_queue is not considered. The book is compared with the
		// part of the title before the colon.
		if(isSpecified(subject)) {
			if(!CollabClubMemberInfo.isStringEqualTo(subject,request.getCategory())) {
				return false;
			}
		}
		if(isSpecified(book)) {
			if(!CollabClubMemberInfo.isStringEqualTo(book,request.getBook())) {
				return false;
			}
		}
		if(isSpecified(subscriberId)) {
			if(!CollabClubMemberInfo.isStringEqualTo(subscriberId,request.getSubscriberId())) {
				return false;
			}
		}
		if(isSpecified(specialCode)) {
			if(!CollabClubMemberInfo.isStringEqualTo(specialCode,request.getSpecialCode())) {
				return false;
			}
		}		
		return true;
	}
	
	private int getCountOfTutorRequesters() throws Exception{
		return getRequests().size();
	}

	
	/** Count of helpers watching this view,
	 *   cached after the first lookup.
	 *  
	 * @return
	 * @throws Exception
	 */
	int _tutorCount=-1;
	private int getCountOfTutorsAux() throws Exception {
		
		// -1 marks "not yet counted". A view rebuilt by refreshActiveQueues starts uncounted
		// again.
		if(_tutorCount == -1)
			_tutorCount = CollabHelperQueueManager.getInstance().getCountOfHelpersWatchingQueueView(this);

		return _tutorCount;
	}
	
	public int getCountOfTutors() {
		try {
			return getCountOfTutorsAux();
		}
		catch(Exception e) {
			// Errors are printed and reported as zero tutors.
			e.printStackTrace();
			return 0;
		}
	}
	
	/** Return the estimated wait time in minutes.
	 * 
	 * @param requestId the request to estimate for, or 0 if none yet
	 * @return the wait time
	 * @throws Exception
	 */			
	public int getEstimatedWaitTime(int requestId) throws Exception {
		// Each requester is assumed to take 20 minutes of one tutor's time.
		int avg_time = 20;
		// Counted fresh here, not through the cached _tutorCount.
		int numTutors = CollabHelperQueueManager.getInstance().getCountOfHelpersWatchingQueueView(this);
		if(numTutors == 0) {
			throw new Exception("No tutors available in queue");
		}
		int requesters = 0;
		// With no id, the caller is not in the list yet, so it counts everyone now waiting plus
		// the caller.
		if(requestId == 0) {  // no requestId yet available, add 1
			requesters = getCountOfTutorRequesters() + 1;
		}
		else {
			requesters = getCountOfTutorRequestersInQueueBeforeRequester(requestId);
		}
		// Integer division truncates. 3 requesters and 2 tutors give 60/2 = 30 minutes; 1
		// requester and 3 tutors give 20/3 = 6.
		int waitMinutes = (requesters * avg_time)/numTutors;
		return waitMinutes;
	}
	
	
	public int getCountOfTutorRequestersInQueueBeforeRequester(int requestId) throws BelroRiaException {
		
		int countBefore = 0;
		// Walks the requests in request_id order. For ids 4, 7 and 9 and request 9, the result is
		// 2.
		for(CollabRttRequest request: getRequests()) {
			if(request.getRequestId() == requestId) {
				return countBefore;
			}
			countBefore++;
		}
		// An id not in the current list yields the full count, as if it were last.
		return countBefore;
	}

	public String getQueueId() {
		return queueId;
	}

	public void setQueueId(String queueId) {
		this.queueId = queueId;
	}
}

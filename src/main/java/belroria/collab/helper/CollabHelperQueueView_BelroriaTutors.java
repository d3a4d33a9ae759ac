/*
 * Fixed queue view under the key "belroria". It replaces the restriction-based behaviour with a
 * constant id and label and a broader query. Its label contains "Belroria", which is what
 * getAllActiveHelperQueues uses to place it first.
 */
package belroria.collab.helper;

import belroria.collab.connection.TutorConnectionManager;

/**
 * The fixed "belroria" queue. It accepts every request and takes tutor counts and wait times from
 * TutorConnectionManager.
 */
public class CollabHelperQueueView_BelroriaTutors extends CollabHelperQueueView {

	public CollabHelperQueueView_BelroriaTutors() {
		super("belroria");
	}
	
	public boolean wouldContainThisRequest(CollabRttRequest request) {
		return true;
	}
	
	public int getCountOfTutors() {
		try {
			if(!TutorConnectionManager.getInstance().isTutoringCurrentlyActive()) {
				// While tutoring is inactive no tutors are counted, and errors also give 0.
				return 0;
			}
			
			return TutorConnectionManager.getInstance().getCountOfAvailableTutors();
		}
		catch(Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Ignores setQueueId and the stored field.
	 */
	public String getQueueId() {
		return "belroria";
	}
	
	public String getLabel() {
		return "Belroria's Professional Tutors";
	}

	public int getEstimatedWaitTime(int requestId) throws Exception {
		return TutorConnectionManager.getInstance().getEstimatedWaitTime(requestId);
	}

	protected String getQuerySql() {
		
		// Lists every active request under the age limit, whether or not it is routed to a queue
		// or already assigned to a session. getRequests and getRequestsAsXml inherit this query.
		String sql = "select request_id, subscriber_id,client_id, active,user_name," +
				"assigned_session,category,book_title,location_info,sid_key,special_code" +
				" ,replace(replace(category, ' ', '_'), ':','_') as category_nospaces" +
				" ,request_time, date_format(request_time, '%r') as request_time_formatted from   RT_TUTOR_REQUEST " +
				" WHERE floor(time_to_sec(timediff(now(), request_time))/60) <  " + MAX_MINUTES_REQUEST_AGE +
		        " AND active = 1 ";
		
		sql += " ORDER BY request_id ";
		return sql;
	}	
}

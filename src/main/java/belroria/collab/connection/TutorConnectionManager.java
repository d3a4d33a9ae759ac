package belroria.collab.connection;

import belroria.BelroRiaException;
import belroria.collab.helper.CollabHelperManager;
import belroria.collab.helper.CollabHelperQueueView;
import belroria.collab.helper.CollabHelperQueueView_BelroriaTutors;
import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Connects students' live tutor requests (RT_TUTOR_REQUEST) with Belroria's tutors, who are the
 * active helpers of the collaboration club. Creating the instance starts the
 * OrphanTutorRequestCanceler; a flush stops it.
 */
public class TutorConnectionManager {

	/** Minutes a tutor request stays active before it is canceled as orphaned */
	static int MAX_ACTIVE_REQUEST_TIME = 60;

	/** Minutes a tutor needs for one request */
	static final int MINUTES_PER_REQUEST = 20;

	private static TutorConnectionManager __instance;

	public static synchronized TutorConnectionManager getInstance() {
		if (__instance == null) {
			__instance = new TutorConnectionManager();
		}
		return __instance;
	}

	static {
		BelroriaFlusher.getInstance().addFlushable(new Flushable() {
			public void flush() {
				if (__instance != null) {
					__instance._canceler.setBreakFlag(true);
					__instance._canceler.interrupt();
				}
				__instance = null;
			}
		});
	}

	OrphanTutorRequestCanceler _canceler;

	private TutorConnectionManager() {
		_canceler = new OrphanTutorRequestCanceler();
		_canceler.setDaemon(true);
		_canceler.start();
	}

	/** True when at least one tutor is available */
	public boolean isTutoringCurrentlyActive() throws Exception {
		return getCountOfAvailableTutors() > 0;
	}

	/** Count of active helpers */
	public int getCountOfAvailableTutors() throws Exception {
		return CollabHelperManager.getInstance().getActiveHelpers().size();
	}

	/** Estimated minutes until a tutor takes the request: MINUTES_PER_REQUEST for each active request
	 *  before it (all active requests and this one if requestId is 0), shared by the available tutors.
	 * 
	 * @param requestId the request, or 0 if none yet
	 * @throws Exception if no tutor is available
	 */
	public int getEstimatedWaitTime(int requestId) throws Exception {
		int numTutors = getCountOfAvailableTutors();
		if (numTutors == 0) {
			throw new Exception("No tutors available");
		}
		CollabHelperQueueView queue = new CollabHelperQueueView_BelroriaTutors();
		int requesters = requestId == 0 ? queue.getRequests().size() + 1
				: queue.getCountOfTutorRequestersInQueueBeforeRequester(requestId);
		return (requesters * MINUTES_PER_REQUEST) / numTutors;
	}

	/** Set the collaboration session (by its key) in which the request is waiting for a tutor */
	public void setTutorRequestBackgroundSession(int requestId, String sidKey) throws BelroRiaException {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement("update RT_TUTOR_REQUEST set sid_key = ? where request_id = ?");
			ps.setString(1, sidKey);
			ps.setInt(2, requestId);
			if (ps.executeUpdate() != 1) {
				throw new BelroRiaException("No such RTT request: " + requestId);
			}
		} catch (BelroRiaException hme) {
			throw hme;
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error setting session of RTT request: " + requestId);
		} finally {
			SqlUtilities.releaseResources(null, ps, conn);
		}
	}
}

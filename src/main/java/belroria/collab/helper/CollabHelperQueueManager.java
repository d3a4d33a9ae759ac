package belroria.collab.helper;

import belroria.collab.club.CollabClubMemberInfo;
import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Singleton holding the helper queue views, keyed by queue id. The flusher clears it, so the next
 * getInstance reloads the queues from the database.
 */
public class CollabHelperQueueManager {
	
	private static CollabHelperQueueManager __instance;
	
	public static CollabHelperQueueManager getInstance() {
		if(__instance == null) {
			__instance = new CollabHelperQueueManager();
		}
		return __instance;
	}
	
	private CollabHelperQueueManager() {
		refreshActiveQueues();
	}
	String sql = "select restriction_subject,restriction_book,restriction_subid,restriction_code,client_id " +
			" from RT_CLUB_HELPER where is_active = 1 order by queue_load_order";
	public void refreshActiveQueues() {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = HMConnectionPool.getConnection();
			stmt = conn.createStatement();
			
			// The fixed "belroria" queue is always added first, whatever the table holds. On a
			// query error the map keeps it plus any rows read before the failure.
			_activeQueues.clear();
			
			_activeQueues.put("belroria", new CollabHelperQueueView_BelroriaTutors());
			
			rs = stmt.executeQuery(sql);
			while(rs.next()) {

				// Arguments follow the select list, with client_id (column 5) passed first.
				// getHelperQueue has already stored the view under the same key, so the put below
				// only overwrites it.
				CollabHelperQueueView queueView = getHelperQueue(rs.getString(5),rs.getString(1), rs.getString(2),
						rs.getString(3), rs.getString(4));
				_activeQueues.put(queueView.getQueueId(), queueView);
			}
            
        } catch(Exception e) {
        	LoggerFactory.getLogger(getClass()).error("Error reading active helper queues", e);
        } finally {
            SqlUtilities.releaseResources(rs,stmt,conn);
        }			

	}

	/**
	 * Reloads the active helpers from the database on each call and counts those whose queue id
	 * equals the view's.
	 */
	public int getCountOfHelpersWatchingQueueView(CollabHelperQueueView view) throws Exception {
		
		int countHelpersWatching = 0;
		for(CollabClubMemberInfo helper: CollabHelperManager.getInstance().getActiveHelpers()) {
			if(helper.getHelperQueueView().getQueueId().equals(view.getQueueId())) {
				countHelpersWatching++;
			}
		}
		return countHelpersWatching;
	}
	
	
	/** Get list of helpers watching this view
	 * 
	 * @param view
	 * @return
	 * @throws Exception
	 */
	public List<CollabClubMemberInfo> getHelpersWatchingQueueView(CollabHelperQueueView view) throws Exception {
		List<CollabClubMemberInfo> watchers = new ArrayList<CollabClubMemberInfo>();
		for(CollabClubMemberInfo helper: CollabHelperManager.getInstance().getActiveHelpers()) {
			if(helper.getHelperQueueView().getQueueId().equals(view.getQueueId())) {
				watchers.add(helper);
			}
		}
		return watchers;
	}
	
	static {
		BelroriaFlusher.getInstance().addFlushable(new Flushable() {
			public void flush() {
				__instance = null;
			}			
		});
	}
	
	Map<String, CollabHelperQueueView> _activeQueues = new HashMap<String, CollabHelperQueueView>();
	
	/**
	 * Returns the cached view for these restrictions, or creates and caches one. Equal arguments
	 * always give the same instance.
	 */
	public CollabHelperQueueView getHelperQueue(String clientId,String subject,String book,String subscriberId,String code) {
		final String key = CollabHelperQueueView.makeKey(clientId,subject,book,subscriberId,code);
		CollabHelperQueueView view = _activeQueues.get(key);
		if(view == null) {
			view = new CollabHelperQueueView(clientId,subject,book,subscriberId,code);
			_activeQueues.put(key, view);
		}
		return view;
	}
	
	/** Return all active queues, with the first Belroria
	 *  labeled queue placed ahead of the others.
	 * 
	 * @return
	 */
	
	public Collection<CollabHelperQueueView> getAllActiveHelperQueues() throws Exception {
	
		// At most one view whose label contains "Belroria" goes first. Other views with that text
		// in the label are not returned. The remaining order follows the hash map, so it is not
		// stable.
		List<CollabHelperQueueView> sortedList = new ArrayList<CollabHelperQueueView>();
		for(CollabHelperQueueView v: _activeQueues.values()) {
			if(v.getLabel().indexOf("Belroria") > -1) {
				sortedList.add(v);
				break;
			}
		}
		for(CollabHelperQueueView v: _activeQueues.values()) {
			if(v.getLabel().indexOf("Belroria") == -1) {
				sortedList.add(v);
			}
		}
		
		return sortedList;
	}

}

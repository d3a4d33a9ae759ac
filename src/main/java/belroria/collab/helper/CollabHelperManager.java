/*
 * Reads helper data from the database for the collaboration screens: the client ids of active
 * helpers, the active helper queue views, and an XML record set of loaded books. The shared
 * instance holds no state of its own. Each call runs a fresh query or delegates to
 * CollabHelperQueueManager, and the flush hook only drops the instance.
 */
package belroria.collab.helper;

import belroria.BelroRiaProperties;
import belroria.collab.club.CollabClubMemberInfo;
import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.client.data.SbRecordSetToXML;
import sb.util.SbException;

public class CollabHelperManager {
	private static CollabHelperManager __instance;

	static {
		BelroriaFlusher.getInstance().addFlushable(new Flushable() {
			public void flush() {
				__instance = null;
			}			
		});
	}
	
	public static CollabHelperManager getInstance() throws Exception {
		if(__instance == null) {
			__instance = new CollabHelperManager();
		}
		return __instance;
	}

	public CollabHelperManager() throws Exception {

	}
	
	public List<CollabClubMemberInfo> getActiveHelpers() throws Exception {
		// Joins helpers to club members, so a helper with no member row is left out. Each
		// remaining row becomes one CollabClubMemberInfo built from its client id alone.
		final String sql = "select h.client_id from RT_CLUB_HELPER h, RT_CLUB_MEMBER c where h.client_id = c.client_id and is_active = 1";
		List<CollabClubMemberInfo> helpers = new ArrayList<CollabClubMemberInfo>();
		SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("",sql);
		for(int i=0;i<rs.getTotalRowCount();i++) {
			SbRecordSetRow row = rs.getRow(i);
			CollabClubMemberInfo helper = new CollabClubMemberInfo(row.getString("client_id"));
			helpers.add(helper);
		}
		return helpers;
	}
	
	/** Get collection of all defined helper queue's
	 * 
	 * @return
	 * @throws Exception
	 */
	public Collection<CollabHelperQueueView> getActiveQueueViews() throws Exception  {
		// Returns the views already held by the queue manager. Building that manager for the first
		// time reads RT_CLUB_HELPER.
		return CollabHelperQueueManager.getInstance().getAllActiveHelperQueues();
	}

	/** Get RecordSet XML of all loaded books with their labels
	 * 
	 * @return
	 * @throws SbException
	 */
	@SuppressWarnings("deprecation")
	public String getAllBookListRecordSetXml() throws SbException {
		try {
			// Only books with a positive load order are listed, sorted by code. Each label is the
			// code, two spaces, two dashes, two spaces and the name, e.g. "alg1  --  Algebra".
			final String sql = "select textcode, concat(concat(textcode, '  --  '),textname) as text_label " +
					" from BOOKINFO where loadorder > 0 order by textcode";
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
			return SbRecordSetToXML.toXML(rs);
		}
		catch(SbException e) {
			throw e;
		}
	}
}

/*
 * Caches the rows of the ADVERTISEMENTS table in one lazily created shared instance and hands them
 * out either by index or at random. The private constructor fills the list once. flush clears the
 * list and reloads it while holding the class lock, which is the same lock the static synchronized
 * lookups hold. When the list is empty or an index has no match, callers get one shared
 * Advertisement whose fields are null, not a null reference.
 */
package belroria;

import java.util.ArrayList;
import java.util.List;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.logger.SbLogger;
import sb.util.SbException;
import sb.util.SbUtilities;

public class AdvertisementManager {	
	// instance
	private static AdvertisementManager	__instance;
	
	// return singleton instance for this class
	public static AdvertisementManager getInstance() {
		if (__instance == null) {
			__instance = new AdvertisementManager();
		}
		return __instance;
	}
	
	/**
	 * Any exception from the random pick is logged and replaced by a fresh empty Advertisement, so
	 * this method does not throw it to callers.
	 */
	public static synchronized Advertisement getAdvertisement() {
		try {
			return getInstance().getAd();
		}
		catch(Exception e) {
			SbLogger.postMessage("Error getting advertisement", "error", e);
			return new Advertisement();
		}
	}
	
	public static synchronized Advertisement getAdvertisement(String index) {
		return getInstance().getAd(index);
	}
	
	/**
	 * Builds six lookups in this fixed order; an index not found in the table still fills its slot
	 * with the shared empty ad.
	 */
	public static List getAdvertisements() {
		List ads = new ArrayList();
		ads.add(getAdvertisement("prob-index-1"));
        ads.add(getAdvertisement("prob-index-5"));
        ads.add(getAdvertisement("logo_ccv"));
        ads.add(getAdvertisement("prob-index-4"));
        ads.add(getAdvertisement("prob-index-6"));
        ads.add(getAdvertisement("logo_gaggledotnet"));
		return ads;
	}
	
	List			_listAds = new ArrayList();
	Advertisement	_emptyAdvertisement = new Advertisement();
	
	// only this class should construct this object
	private AdvertisementManager() {
		addAdvertisements();
	}
	
	// flushes the current set of stored advertisements and
	// re-reads the data from the database
	public void flush() {
		synchronized (AdvertisementManager.class) {
			_listAds.clear();
			addAdvertisements();
		}
	}
    
	// builds the advertisement list
	private void addAdvertisements() {
		SbLogger.postMessage("Initializaing AdvertisementManager", "advertisement");					
		try {
			// read all advertisements from the database
			DataSource dataSource = BelroRiaProperties.getInstance().getDataSourceObject();
			SbRecordSet rsAds = dataSource.getSbDBConnection().createRecordSet("", "select * from ADVERTISEMENTS ORDER BY ADINDEX");
			// Rows arrive sorted by ADINDEX, so list positions, and therefore random picks and
			// duplicate lookups, follow that order.
			for (int i=0; i < rsAds.getTotalRowCount(); i++) {
				SbRecordSetRow rowAd = rsAds.getRow(i);
				String index = rowAd.getString("ADINDEX");
				String html = rowAd.getString("ADHTML");
				String size = rowAd.getString("ADSIZE");
				_listAds.add(new Advertisement(index, html, size));
			}
		}
		catch(SbException se) {
			// A database error is only logged; the list keeps any rows added before the failure,
			// possibly none.
			SbLogger.postMessage("Error reading advertisements from database", "error", se);
		}
	}
    
	private Advertisement getAd(String index) {
		for (int i=0; i < _listAds.size(); i++) {
			Advertisement ad = (Advertisement)_listAds.get(i);
			// The match ignores case, and when indexes repeat, the first one in ADINDEX order
			// wins.
			if (ad.getIndex().equalsIgnoreCase(index)) {
				return ad;
			}
		}
		return _emptyAdvertisement;
	}
	
	// gets random advertisements
	private Advertisement getAd() throws BelroRiaException {
		// This is checked before drawing an index, so the random pick never runs against an empty
		// list.
		if (_listAds.size() == 0) {
			return _emptyAdvertisement;
		}
		int iRandom = SbUtilities.getRandomNumber(_listAds.size());
		Advertisement ad = (Advertisement)_listAds.get(iRandom);
		if (ad == null) {
			ad = _emptyAdvertisement;
		}
		return ad;
	}

}

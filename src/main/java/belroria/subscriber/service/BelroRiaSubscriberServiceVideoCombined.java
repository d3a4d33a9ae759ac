/*
 * Combines a subscriber's video_all and video_school services into one entry labelled "Math
 * Videos" and reports a single status and message from whichever of the two applies. Callers feed
 * both in through addService before reading status.
 */
package belroria.subscriber.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Special Service which indicates if user is purchasing either 'all school' videos 
 * or 'one school' videos.
 *
 *
 */
public class BelroRiaSubscriberServiceVideoCombined extends BelroRiaSubscriberService {
	List<BelroRiaSubscriberService> services = new ArrayList<BelroRiaSubscriberService>();
	BelroRiaSubscriberService videoAll, videoSchool;
	HmServiceImplDefault videoCombined;
	
	public BelroRiaSubscriberServiceVideoCombined() {
		try {
			videoCombined = new HmServiceImplDefault();
			videoCombined.setLabel("Math Videos");
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Only the two video names are kept; other services are ignored, and a second service with the
	 * same name replaces the first.
	 */
	public void addService(BelroRiaSubscriberService service) {
		if(service.getService().getName().equals("video_all")) {
			videoAll = service;
		}
		else if(service.getService().getName().equals("video_school")) {
			videoSchool = service;
		}
	}
	
	public String getStatusMessage() {
		String status = null;
		// Checks run in order: active school videos, then active all-videos, then canceled
		// all-videos, otherwise the all-videos message, such as "Expired". Both services must
		// already be added, since neither field is null-checked.
		if(videoSchool.getStatus() != null && videoSchool.getStatus().equals("A") && !videoAll.isExpired())
			status = "School Videos " + videoSchool.getStatusMessage();
		else if(videoAll.getStatus() != null && videoAll.getStatus().equals("A") && !videoAll.isExpired())
			status = "All Videos " + videoAll.getStatusMessage();
		else if(videoAll.getStatus() != null && videoAll.getStatus().equals("C"))
			status = "All Videos Canceled";
		else
			status = videoAll.getStatusMessage();
		
		return status;
	}
	
	@Override
	public Date getDateExpire() {
		// Returns this wrapper's own field, not a date from either wrapped service.
		return dateExpire;
	}
	@Override
	public String getStatus() {
		if(videoAll.getStatus() != null)
			return videoAll.getStatus();
		else
			return videoSchool.getStatus();
	}
	
	@Override
	public HmService getService() {
		return videoCombined;
	}
	
	
	
}

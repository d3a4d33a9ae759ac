package belroria.subscriber.service;

import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.subscriber.PurchasePlan;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base class for a single Service that is active in a subscription.
 * 
 *
 */
public class BelroRiaSubscriberService {

	HmService service;
	String status;
	Date dateExpire;
	Date dateCreated;
	String referrer;
	Boolean fromLinkedAcct;
	Integer usage;
	BelroRiaSubscriber subscriber;
	
	static Logger __logger = LoggerFactory.getLogger(BelroRiaSubscriberService.class);
	
	public HmService getService() {
		return service;
	}

	public void setService(HmService service) {
		this.service = service;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getDateExpire() {
		return dateExpire;
	}

	public void setDateExpire(Date dateExpire) {
		this.dateExpire = dateExpire;
	}

	
	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
	
	
	public Date getDateCreated() {
		return dateCreated;
	}
	

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Boolean getFromLinkedAcct() {
		return fromLinkedAcct;
	}
	
	public void setFromLinkedAcct(Boolean fromLinkedAcct) {
		this.fromLinkedAcct = fromLinkedAcct;
	}
	
	
	@Override
	public String toString() {		
		return getService() + ", " + getStatus();
	}
	
	
	/** Called when this service is installed for the subscriber. Each sub-class
	 * gets a crack at doing something appropriate here.
	 *   
	 * @param sub - subscriber
	 * @param plan - payment
	 */
	public void installService(BelroRiaSubscriber sub, PurchasePlan plan) {
		
	}
	
	/** Get user name to display for this service
	 * 
	 * @return
	 */
	public String getUserName() {
		return null;
	}
	
	public String getPassword() {
		return null;
	}
	
	/** Get generic status message based on expiration of service and
	 * linked account source.
	 * 
	 * @return status message
	 */
	public String getStatusMessage() {
		if (isExpired()) return "Expired";
		
		String linkedFrom=null;
		if(getFromLinkedAcct() != null &&  getFromLinkedAcct()) {		
			try {
				BelroRiaSubscriber subLinked = BelroRiaSubscriberManager.findSubscriberSchoolByIdPassword(getSubscriber().getLinkedAccount());
				if(subLinked != null) {
					linkedFrom = subLinked.getSchoolType();
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		String ret="";
		if(linkedFrom != null) {
			ret += "Enabled through " + linkedFrom;
		}
		else {
			ret = "Enabled" + (getDateExpire() != null ? " through " + _simpleDateFormat.format(getDateExpire()) : "");
		}
		
		return ret;
	}

	DateFormat _simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy");
	
	/** Get usage integer, which is defined as required for each service.
	 * 
	 * @return
	 */
	public int getUsage() {
		return usage;
	}


	public BelroRiaSubscriber getSubscriber() {
		return subscriber;
	}

	public void setSubscriber(BelroRiaSubscriber subscriber) {
		this.subscriber = subscriber;
	}
	
	public boolean isExpired() {
		if(getDateExpire() != null) {
			long t1 = getDateExpire().getTime();
			long t2 = System.currentTimeMillis();			
			return t1 < t2;
		}
		return false;
	}

	public void setUsage(Integer usage) {
		this.usage = usage;	
	}
}

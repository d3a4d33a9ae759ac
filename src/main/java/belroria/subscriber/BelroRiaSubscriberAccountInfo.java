/*
 * Copies a subscriber's account details into a plain object that the account page receives as
 * JSON. createFrom fills every field from the subscriber in one pass, and toJson then serializes
 * the filled object. The getters and setters expose each field as a bean property.
 */
package belroria.subscriber;

import belroria.BelroRiaException;

import com.sdicons.json.mapper.JSONMapper;

/**
 * What the account page shows of a subscriber: id, email, name, zip, type, school type, linked
 * school account, status and the services' status (HTML).
 */
public class BelroRiaSubscriberAccountInfo {
	String id;
	String email;
	String name;
	String zip;
	String type;
	String schoolType;
	String linkedAccount;
	String status;
	String servicesStatus;

	public static BelroRiaSubscriberAccountInfo createFrom(BelroRiaSubscriber sub) throws BelroRiaException {
		BelroRiaSubscriberAccountInfo info = new BelroRiaSubscriberAccountInfo();
		info.id = sub.getId();
		info.email = sub.getEmail();
		// The name shown is the responsible person's name, not a student name.
		info.name = sub.getResponsibleName();
		info.zip = sub.getZip();
		info.type = sub.getSubscriberType();
		info.schoolType = sub.getSchoolType();
		info.linkedAccount = sub.getLinkedAccount();
		info.status = sub.getStatus();
		// Reading the services status is the only step here that is caught. A BelroRiaException
		// passes through unchanged, and any other exception is wrapped in one. Callers therefore
		// only ever catch BelroRiaException.
		try {
			info.servicesStatus = sub.getServicesStatusAsHtml();
		} catch (BelroRiaException be) {
			throw be;
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error reading services status");
		}
		return info;
	}

	/**
	 * Serializes this object as it is now. Any mapper or render failure is wrapped in a
	 * BelroRiaException with a fixed message.
	 */
	public String toJson() throws BelroRiaException {
		try {
			return JSONMapper.toJSON(this).render(false);
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error getting JSON for account info");
		}
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getZip() { return zip; }
	public void setZip(String zip) { this.zip = zip; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getSchoolType() { return schoolType; }
	public void setSchoolType(String schoolType) { this.schoolType = schoolType; }
	public String getLinkedAccount() { return linkedAccount; }
	public void setLinkedAccount(String linkedAccount) { this.linkedAccount = linkedAccount; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getServicesStatus() { return servicesStatus; }
	public void setServicesStatus(String servicesStatus) { this.servicesStatus = servicesStatus; }
}

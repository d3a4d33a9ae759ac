package belroria.subscriber;

import belroria.BelroRiaException;
import belroria.subscriber.service.BelroRiaSubscriberService;

import com.sdicons.json.mapper.JSONMapper;
import com.sdicons.json.model.JSONValue;
import com.sdicons.json.parser.JSONParser;

import java.io.StringReader;
import java.util.TreeSet;

/**
 * What the browser keeps of a login (the hm_account cookie): the access code (subscriber id), the
 * account's type, email, school type, linked school account, time-zone code, and the services it
 * may use now. Two infos are equal when all their values are, so a stale cookie can be found by
 * comparing it with one made fresh from the subscriber.
 */
public class BelroRiaSubscriberLoginInfo {
	String accessCode;
	String email;
	String type;
	String schoolType;
	String linkedAccount;
	String timeZoneCode;
	String services;

	public BelroRiaSubscriberLoginInfo() {
	}

	public static BelroRiaSubscriberLoginInfo createFrom(BelroRiaSubscriber sub) throws BelroRiaException {
		BelroRiaSubscriberLoginInfo info = new BelroRiaSubscriberLoginInfo();
		info.accessCode = sub.getId();
		info.email = sub.getEmail();
		info.type = sub.getSubscriberType();
		info.schoolType = sub.getSchoolType();
		info.linkedAccount = sub.getLinkedAccount();
		info.timeZoneCode = sub.getTimeZoneCode();

		// services in use (own or through the linked school), in name order
		TreeSet<String> names = new TreeSet<String>();
		for (BelroRiaSubscriberService s : sub.getServices()) {
			if ("A".equals(s.getStatus()) && !s.isExpired())
				names.add(s.getService().getName());
		}
		StringBuilder sb = new StringBuilder();
		for (String n : names) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(n);
		}
		info.services = sb.toString();
		return info;
	}

	/** Read an info from its JSON form (see toJson) */
	public static BelroRiaSubscriberLoginInfo createFromJson(String json) throws Exception {
		JSONParser jsonParser = new JSONParser(new StringReader(json));
		JSONValue value = jsonParser.nextValue();
		return (BelroRiaSubscriberLoginInfo) JSONMapper.toJava(value, BelroRiaSubscriberLoginInfo.class);
	}

	public String toJson() throws BelroRiaException {
		try {
			return JSONMapper.toJSON(this).render(false);
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error getting JSON for login info");
		}
	}

	public String getAccessCode() {
		return accessCode;
	}

	public void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSchoolType() {
		return schoolType;
	}

	public void setSchoolType(String schoolType) {
		this.schoolType = schoolType;
	}

	public String getLinkedAccount() {
		return linkedAccount;
	}

	public void setLinkedAccount(String linkedAccount) {
		this.linkedAccount = linkedAccount;
	}

	public String getTimeZoneCode() {
		return timeZoneCode;
	}

	public void setTimeZoneCode(String timeZoneCode) {
		this.timeZoneCode = timeZoneCode;
	}

	public String getServices() {
		return services;
	}

	public void setServices(String services) {
		this.services = services;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BelroRiaSubscriberLoginInfo))
			return false;
		BelroRiaSubscriberLoginInfo i = (BelroRiaSubscriberLoginInfo) o;
		return same(accessCode, i.accessCode) && same(email, i.email) && same(type, i.type)
				&& same(schoolType, i.schoolType) && same(linkedAccount, i.linkedAccount)
				&& same(timeZoneCode, i.timeZoneCode) && same(services, i.services);
	}

	@Override
	public int hashCode() {
		return accessCode == null ? 0 : accessCode.hashCode();
	}

	@Override
	public String toString() {
		return "accessCode: " + accessCode + ", type: " + type + ", email: " + email + ", linked: " + linkedAccount
				+ ", tz: " + timeZoneCode + ", services: " + services;
	}
}

/*
 * Holds one tutoring session record: its id, an optional key, subscriber, creator, text name,
 * problem index, creation date and description, each with a getter and setter. The record also
 * renders itself as an HTML anchor to the session loader and as a short "id: description" string.
 */
package belroria.collab;

import java.util.Date;

public class TutorSession {
	
	String tid;
	String tidKey;
	String description;
	String userName;
	String subscriberId;
	Date dateCreated;
	String textName;
	String problemIndex;
	
	public String getProblemIndex() {
		return problemIndex;
	}
	public void setProblemIndex(String problemIndex) {
		this.problemIndex = problemIndex;
	}
	public String getTextName() {
		return textName;
	}
	public void setTextName(String textName) {
		this.textName = textName;
	}
	public Date getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
	public String getSubscriberId() {
		return subscriberId;
	}
	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}
	public String getCreatorName() {
		return userName;
	}
	public void setCreatorName(String userName) {
		this.userName = userName;
	}
	/**
	 * Full constructor; the creator name is kept in the userName field, which getCreatorName and
	 * setCreatorName read and write.
	 */
	public TutorSession(String tid,String tidKey, String subscriberId, String creatorName, String textName, String problemIndex, Date createDate, String desc) {
		this.tid = tid;
		this.tidKey = tidKey;
		this.subscriberId = subscriberId;
		this.userName = creatorName;
		this.textName = textName;
		this.problemIndex = problemIndex;
		this.dateCreated = createDate;
		this.description = desc;
	}
	/**
	 * Delegates with a null tidKey, so getTidKey returns null until setTidKey is called.
	 */
	public TutorSession(String tid,String subscriberId, String creatorName, String textName, String problemIndex, Date createDate, String desc) {
		this(tid,null,subscriberId,creatorName,textName,problemIndex,createDate,desc);
	}
	
	public String getTidKey() {
		return tidKey;
	}

	public void setTidKey(String tidKey) {
		this.tidKey = tidKey;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getTid() {
		return tid;
	}
	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getTidLink() {
		// The tid goes in as is, both as the sid query value and in the label; for tid "42" the
		// link text is "Session 42 " with a trailing space.
		return "<a href='/rt_data?action=load&sid="+tid + "'>" + "Session " + tid + " </a>";
	}

	@Override
	public String toString() {
		// String concatenation prints a missing description as "null", e.g. "42: null".
		return getTid()+ ": " + getDescription();
	}
}

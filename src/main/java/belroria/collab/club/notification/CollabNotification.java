/*
 * Holds one notification: the client to notify, the session that changed, the client and user name
 * that caused it, and a message type. The constructor derives the session key from the session id,
 * so creating one can throw. messageType and nid are left unset and are filled only through their
 * setters.
 */
package belroria.collab.club.notification;

import belroria.collab.CollabSessionKey;

public class CollabNotification {

	/**
	 * nid stays 0 unless setNid is called, and the manager's read path never calls it.
	 */
	int nid;
	String clientId2Notify;
	int sidOfChanged;
	String sidKeyOfChanged;
	String clientIdOfNotifier;
	String userNameOfNotifier;
	String messageType;

	public CollabNotification(String clientId2Notify, int sidOfChanged,
			String clientIdOfNotifier, String userNameOfNotifier)
	    throws Exception {
		this.clientId2Notify = clientId2Notify;
		this.sidOfChanged = sidOfChanged;

		// The key is looked up from the id here, so the two agree at construction; a later
		// setSidOfChanged does not refresh sidKeyOfChanged.
		this.sidKeyOfChanged = CollabSessionKey
		        .lookupSessionKey(sidOfChanged);
		this.clientIdOfNotifier = clientIdOfNotifier;
		this.userNameOfNotifier = userNameOfNotifier;
	}

	public int getNid() {
		return nid;
	}

	public void setNid(int nid) {
		this.nid = nid;
	}
	public String getClientId2Notify() {
		return clientId2Notify;
	}

	public void setClientId2Notify(String clientId2Notify) {
		this.clientId2Notify = clientId2Notify;
	}

	public int getSidOfChanged() {
		return sidOfChanged;
	}

	public void setSidOfChanged(int sidOfChanged) {
		this.sidOfChanged = sidOfChanged;
	}

	public String getClientIdOfNotifier() {
		return clientIdOfNotifier;
	}

	public void setClientIdOfNotifier(String clientIdOfNotifier) {
		this.clientIdOfNotifier = clientIdOfNotifier;
	}

	public String getUserNameOfNotifier() {
		return userNameOfNotifier;
	}

	public void setUserNameOfNotifier(String userNameOfNotifier) {
		this.userNameOfNotifier = userNameOfNotifier;
	}

	public String getSidKeyOfChanged() {
		return sidKeyOfChanged;
	}

	public void setSidKeyOfChanged(String sidKeyOfChanged) {
		this.sidKeyOfChanged = sidKeyOfChanged;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String type) {
		this.messageType = type;
	}
}

package belroria.collab;

import sb.util.SbException;

/**
 * A collaboration session id together with its human readable key. Each field has a
 * getter/setter pair, which the JSON mapper uses.
 */
public class CollabSessionKey {
	int sid;
	String humanKey;

	public CollabSessionKey() {
	}

	public CollabSessionKey(int sid, String humanKey) {
		this.sid = sid;
		this.humanKey = humanKey;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public String getHumanKey() {
		return humanKey;
	}

	public void setHumanKey(String humanKey) {
		this.humanKey = humanKey;
	}

	@Override
	public String toString() {
		return sid + ":" + humanKey;
	}

	/** The human key of session 'sid' (see SessionKeyManager.getSessionKey) */
	public static String lookupSessionKey(int sid) throws Exception {
		return SessionKeyManager.getInstance().getSessionKey(sid);
	}

	/** The session id using 'humanKey'; throws CollabExceptionSessionDoesNotExist for an unknown key */
	public static int lookupSessionId(String humanKey) throws SbException {
		return SessionKeyManager.findSessionId(humanKey);
	}
}

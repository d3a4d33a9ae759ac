package belroria.whiteboard;

import belroria.collab.CollabSessionClient;

/**
 * The whiteboard chalk of a collaboration session: the client who may draw, and whether a tutor
 * has locked it to that client.
 */
public class Chalk {
	CollabSessionClient client;
	boolean locked;

	public CollabSessionClient getClient() {
		return client;
	}

	public void setClient(CollabSessionClient client) {
		this.client = client;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}

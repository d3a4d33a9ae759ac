package belroria.collab;

import java.util.Comparator;

/**
 * Orders messages by their message time, oldest first.
 */
public class MessageComparator implements Comparator<CollabMessageContext> {
	public int compare(CollabMessageContext m1, CollabMessageContext m2) {
		return Long.compare(m1.getMessageTime(), m2.getMessageTime());
	}
}

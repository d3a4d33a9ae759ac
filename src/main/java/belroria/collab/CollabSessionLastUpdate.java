package belroria.collab;

/**
 * Time (millis) a message was last added to a session's queue.
 */
public class CollabSessionLastUpdate {
	long lastUpdate;
}

/* Stand-in for the maker's framework (sb.*), which no registry serves: a small working replacement written from this project's callers. */
package sb.logger;

/** Receives every message posted to {@link SbLogger}. */
public interface SbLoggerListener {
	void handleMessageEvent(SbLoggerEvent event);
}

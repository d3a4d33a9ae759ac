/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.util;

/** Something an SbTimer calls when it fires. */
public interface SbTimed {
	/** Called with the id the timer was created with. */
	void handleTimer(int iId);
}

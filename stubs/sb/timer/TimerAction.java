/* Stand-in for the maker's framework (sb.*), which no registry serves: a small working replacement written from this project's callers. */
package sb.timer;

import sb.util.SbException;

/** A job run by the maker's scheduler. */
public interface TimerAction {
	/** Runs the job. */
	void handleEvent(TimerEvent te) throws SbException;

	void setMessage(String sMsg);

	/** The message left by the last run. */
	String getMessage();

	/** Page to show after the run, or null. */
	String getTransferPage();
}

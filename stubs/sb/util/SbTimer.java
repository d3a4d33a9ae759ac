/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.util;

/** Calls SbTimed.handleTimer(id) on a daemon thread after each interval, once or repeatedly. */
public class SbTimer {
	public static final long HT_SECOND = 1000L;
	public static final long HT_MINUTE = 60L * HT_SECOND;
	public static final long HT_HOUR = 60L * HT_MINUTE;
	public static final long HT_DAY = 24L * HT_HOUR;

	private final SbTimed _timed;
	private final int _iId;
	private final long _lInterval;
	private final boolean _bRepeat;
	private boolean _bStarted = false;

	/**
	 * @param timed called when the timer fires
	 * @param iId passed to handleTimer
	 * @param lInterval milliseconds before (each) firing
	 * @param bRepeat fire again after each interval (for as long as the JVM runs)
	 */
	public SbTimer(SbTimed timed, int iId, long lInterval, boolean bRepeat) {
		_timed = timed;
		_iId = iId;
		_lInterval = Math.max(1L, lInterval);
		_bRepeat = bRepeat;
	}

	/** Starts the timer thread (no effect when already started). */
	public synchronized void start() {
		if (_bStarted)
			return;
		_bStarted = true;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				loop();
			}
		}, "SbTimer-" + _iId);
		thread.setDaemon(true);
		thread.start();
	}

	private void loop() {
		try {
			do {
				Thread.sleep(_lInterval);
				try {
					_timed.handleTimer(_iId);
				} catch (RuntimeException e) {
					System.err.println("SbTimer " + _iId + ": " + e);
					e.printStackTrace();
				}
			} while (_bRepeat);
		} catch (InterruptedException e) {
			// the thread was interrupted: the timer ends
		}
	}
}

package belroria.flusher;

import java.util.ArrayList;
import java.util.List;

import sb.logger.SbLogger;

/**
 * Flush all flushable objects
 * 
 *  
 */
public class BelroriaFlusher {

	private static BelroriaFlusher __instance;

	/**
	 * Created on first call and shared by every caller, so all registrations go into one list.
	 */
	public static BelroriaFlusher getInstance() {
		if (__instance == null)
			__instance = new BelroriaFlusher();
		return __instance;
	}

	List _flushables;

	private BelroriaFlusher() {
		_flushables = new ArrayList();
	}

	/** Add an object that can be flushed
	 * 
	 * @param flushable
	 */
	public void addFlushable(Flushable flushable) {
		// Duplicates are ignored; contains() uses equals(), so an object equal to one already
		// registered is not added again.
		if (!_flushables.contains(flushable))
			_flushables.add(flushable);
	}

	/** Remove flushable from list
	 * 
	 * @param flushable
	 */
	public void removeFlushable(Flushable flushable) {
		if (_flushables.contains(flushable))
			_flushables.remove(flushable);
	}

	/** Flush all flushable objects
	 * 
	 *
	 */
	public void flushAll() {
		SbLogger.postMessage("flushing all Flushables");
		int t = _flushables.size();
		// An exception from one flush is logged and the loop goes on, so the remaining objects
		// still get flushed.
		for (int i = 0; i < t; i++) {
			try {
				((Flushable) _flushables.get(i)).flush();
			} catch (Exception e) {
				SbLogger.postMessage(e);
			}
		}
	}
}

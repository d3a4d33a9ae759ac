/*
 * Base listener that keeps an abort flag under the object's lock and reports no change;
 * sessionHasChanged is left to subclasses.
 */
package belroria.collab;

/**
 * Default no-op implemenation of listener for a session
 * 
 *
 */

public abstract class CollabSessionClientListenerDefault implements CollabSessionClientListener{

	public boolean abortListen;

	
	@Override
	public synchronized boolean hasChanged() {
		return false;
	}


	@Override
	public synchronized void setAbortListen(boolean trueFalse) {
		this.abortListen = trueFalse;		
	}
	
	@Override
	public  synchronized boolean hasAborted() {
		return abortListen;
	}
}

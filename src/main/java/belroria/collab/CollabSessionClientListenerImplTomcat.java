/*
 * Listener whose sessionHasChanged sets a flag that hasChanged then returns, both under the
 * object's lock.
 */
package belroria.collab;

/** Sets changed flag to true
 * 
 *
 */
class CollabSessionClientListenerImplTomcat extends CollabSessionClientListenerDefault {

	boolean changed;
	
	@Override
	public synchronized boolean hasChanged() {
		return this.changed;
	}

	@Override
	public synchronized void sessionHasChanged() {
		this.changed  = true;
	}
}

package belroria.collab;

/** 
 * A listener for a FlashClient that can be waited upon. see hasChanged() for answer.
 * 
 *
 */
public interface CollabSessionClientListener {

	/** Determine if the session has changed
	 * 
	 * @return true if a change occurred
	 */
	boolean hasChanged();
	

    /**
     * The session we are registered for has changed.
     */
    void sessionHasChanged();

    
	/** Abort the current listening wait 
	 * 
	 * @param trueFalse if true, then listening should be aborted
	 */
	void setAbortListen(boolean trueFalse);

	/** When true, the abort condition occurred
	 * 
	 * @return true if aborted
	 */
    
    boolean hasAborted();
}

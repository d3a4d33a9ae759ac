package belroria.flusher;

/**
 * Interface that any class must implement in order to release resources
 * it holds on to.
 * 
 * The implementer must have some mechanism to flush out resources.
 *  
 */
public interface Flushable {
	/** Flush out any resources that sit around after 
	 * this object is done with it.
	 *  
	 */
	public void flush();
}

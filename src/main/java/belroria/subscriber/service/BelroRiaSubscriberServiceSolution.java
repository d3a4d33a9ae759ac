/*
 * Solution-sales service that keeps the base usage and install behavior.
 */
package belroria.subscriber.service;

/** Handles Belroria solutions sales.
 *
 */
public class BelroRiaSubscriberServiceSolution  extends BelroRiaSubscriberService {
	
	@Override
	public int getUsage() { return super.getUsage(); }
	
}

/*
 * Exception subtype that passes a service name straight to the BelroRiaException constructor.
 */
package belroria.subscriber.service;

import belroria.BelroRiaException;

public class BelroRiaExceptionSubscriberServiceNotFound extends BelroRiaException {
	public BelroRiaExceptionSubscriberServiceNotFound(String name) {
		super(name);
	}
}

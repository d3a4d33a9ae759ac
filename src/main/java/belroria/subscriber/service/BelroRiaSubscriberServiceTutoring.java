package belroria.subscriber.service;

/** Handles Belroria live tutoring service.
 *
 */
public class BelroRiaSubscriberServiceTutoring extends BelroRiaSubscriberService {

}

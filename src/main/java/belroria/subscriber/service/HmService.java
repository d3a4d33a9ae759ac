/*
 * Read-only view of a service definition: name, label, cost, unit sizing, metering flag and
 * unavailable message.
 */
package belroria.subscriber.service;

public interface HmService {
	String getName();

	String getLabel();

	Double getCost();

	Integer getUnitSize();

	Integer getUnitType();
	
	Integer isMetered();

	String getNotAvailableMessage();
}

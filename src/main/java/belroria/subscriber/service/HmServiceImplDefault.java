package belroria.subscriber.service;

/**
 * A service definition as one HM_SERVICE row gives it: name, label, cost, whether it is metered,
 * and its unit size and type.
 */
public class HmServiceImplDefault implements HmService {
	String name;
	String label;
	Double cost;
	Integer metered;
	Integer unitSize;
	Integer unitType;
	String notAvailableMessage;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public Integer getUnitSize() {
		return unitSize;
	}

	public void setUnitSize(int unitSize) {
		this.unitSize = unitSize;
	}

	public Integer getUnitType() {
		return unitType;
	}

	/** The unit type as the database holds it (a number as text); null when empty */
	public void setUnitType(String unitType) {
		this.unitType = unitType == null || unitType.trim().length() == 0 ? null : Integer.valueOf(unitType.trim());
	}

	public Integer isMetered() {
		return metered;
	}

	public void setMetered(int metered) {
		this.metered = metered;
	}

	public String getNotAvailableMessage() {
		return notAvailableMessage;
	}

	public void setNotAvailableMessage(String notAvailableMessage) {
		this.notAvailableMessage = notAvailableMessage;
	}

	@Override
	public String toString() {
		return name;
	}
}

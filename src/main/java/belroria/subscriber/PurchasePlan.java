package belroria.subscriber;

import belroria.BelroRiaException;
import belroria.BelroRiaUtilities;
import belroria.subscriber.service.BelroRiaSubscriberService;
import belroria.subscriber.service.BelroRiaSubscriberServiceFactory;
import belroria.subscriber.service.HmService;
import belroria.subscriber.service.HmServiceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a subscriber buys: a named plan with a description, a price, the services it installs and
 * the date they run to. A plan is made either by its name (the plans below) or from a
 * PurchasePlanDef (e.g. a bulk id setup).
 *
 * A named plan's price is the sum of the HM_SERVICE costs of its services; only the partner
 * (netTrekker, provisioned through its login) and the empty tutoring plans are free. Its expiration
 * is counted from today.
 */
public class PurchasePlan {

	/** name, description, months (or -days), paid (Y/N), service names */
	static final Object[][] __plans = {
		{ "TYPE_SERVICE_SOLUTION", "Solutions, one year", 12, "Y", new String[] { "solution" } },
		{ "TYPE_SERVICE_VIDEO", "All videos, one year", 12, "Y", new String[] { "video_all" } },
		{ "TYPE_SERVICE_VIDEO_SCHOOL", "School videos, one year", 12, "Y", new String[] { "video_school" } },
		{ "TYPE_SERVICE_CATCHUP", "Catchup program", 12, "Y", new String[] { "catchup" } },
		{ "TYPE_NETTREKKER", "netTrekker partner access", 12, "N", new String[] { "solution", "video_school" } },
		{ "TYPE_NETTREKKER_60", "netTrekker 24/7 access, 60 days", -60, "N", new String[] { "solution", "video_school" } },
		{ "TYPE_TI_SPECIAL", "TI student special", 12, "Y", new String[] { "solution" } },
		{ "TYPE_TI_SPECIAL_TEACHER", "TI teacher special", 12, "Y", new String[] { "solution" } },
		{ "TYPE_SERVICE_TUTORING_0", "Tutoring account", 12, "N", new String[] { "tutoring" } },
		{ "TYPE_SERVICE_TUTORING_50_AUTORECHARGE", "Tutoring, 50 minutes, recharged", 12, "Y", new String[] { "tutoring" } },
		{ "TYPE_SERVICE_TUTORING_50_INTRO_AUTORECHARGE", "Tutoring, 50 minutes introductory, recharged", 12, "Y", new String[] { "tutoring" } },
		{ "TYPE_SERVICE_TUTORING_50_ONECHARGE", "Tutoring, 50 minutes", 12, "Y", new String[] { "tutoring" } },
		{ "TYPE_SERVICE_TUTORING_50_14", "Tutoring, 50 minutes, 14 days", -14, "Y", new String[] { "tutoring" } },
		{ "TYPE_SERVICE_TUTORING_100", "Tutoring, 100 minutes", 12, "Y", new String[] { "tutoring" } },
		{ "TYPE_SERVICE_TUTORING_180", "Tutoring, 180 minutes", 12, "Y", new String[] { "tutoring" } },
		{ "TYPE_SERVICE_TUTORING_600", "Tutoring, 600 minutes", 12, "Y", new String[] { "tutoring" } },
		{ "TYPE_SERVICE_BUNDLE_2", "Solutions, videos and 100 minutes of tutoring, 28 days", -28, "Y", new String[] { "solution", "video_all", "tutoring" } },
		{ "TYPE_SERVICE_BUNDLE_3", "Solutions, videos and 25 minutes of tutoring, 7 days", -7, "Y", new String[] { "solution", "video_all", "tutoring" } },
	};

	static Map<String, Object[]> __planMap = new HashMap<String, Object[]>();
	static {
		for (Object[] p : __plans)
			__planMap.put((String) p[0], p);
	}

	PurchasePlanDef _def;
	String[] _serviceNames;

	/**
	 * A named plan
	 * 
	 * @param planName one of the TYPE_ names
	 * @throws BelroRiaException if there is no such plan
	 */
	public PurchasePlan(String planName) throws BelroRiaException {
		Object[] p = __planMap.get(planName);
		if (p == null)
			throw new BelroRiaException("Unknown purchase plan: " + planName);

		_serviceNames = (String[]) p[4];

		int period = (Integer) p[2];
		int days = period > 0 ? BelroRiaUtilities.getNumberOfDaysUntilMonthFromNow(period) : -period;
		Date expires = BelroRiaUtilities.getDateNumberOfDaysFromNow(days);

		double amount = 0;
		if ("Y".equals(p[3])) {
			for (String name : _serviceNames) {
				amount += getServiceCost(name);
			}
		}
		_def = new PurchasePlanDef(planName, (String) p[1], null, null, amount,
				new SimpleDateFormat("yyyy-MM-dd").format(expires), null, null);
	}

	/**
	 * A plan from its definition. It installs no services of its own.
	 */
	public PurchasePlan(PurchasePlanDef def) throws BelroRiaException {
		if (def.getName() == null)
			throw new BelroRiaException("Purchase plan must have a name");
		if (def.getExpiration() == null)
			throw new BelroRiaException("Purchase plan '" + def.getName() + "' has no valid expiration date: " + def.getDateExpire());
		_def = def;
		_serviceNames = new String[0];
	}

	private double getServiceCost(String serviceName) throws BelroRiaException {
		try {
			HmService s = HmServiceManager.getInstance().getServiceDefinition(serviceName);
			return s.getCost() != null ? s.getCost() : 0;
		} catch (BelroRiaException be) {
			throw be;
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error reading service cost");
		}
	}

	public String getName() {
		return _def.getName();
	}

	public String getDescription() {
		return _def.getDescription();
	}

	public double getAmount() {
		return _def.getAmount();
	}

	/** The head of ids made for this plan, or null for the default heads */
	public String getPrefix() {
		return _def.getPrefix();
	}

	public Date getExpiration() {
		return _def.getExpiration();
	}

	public PurchasePlanDef getPurchasePlanDef() {
		return _def;
	}

	/** New, not yet installed instances of the services this plan installs */
	public List<BelroRiaSubscriberService> getServices() throws BelroRiaException {
		List<BelroRiaSubscriberService> services = new ArrayList<BelroRiaSubscriberService>();
		for (String name : _serviceNames) {
			services.add(BelroRiaSubscriberServiceFactory.create(name));
		}
		return services;
	}

	@Override
	public String toString() {
		return getName() + " (" + getDescription() + ", " + getAmount() + ")";
	}
}

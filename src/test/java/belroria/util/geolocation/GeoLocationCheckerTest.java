/*
 * Loads three address ranges and four location rows from CSV files into the geolocation tables
 * once for the class. The tests then check address lookup and the per-account check that an
 * address lies in the account's state, including per-address override rows. Location ids 880201 to
 * 880204 are deleted before loading, so every run starts from the same rows. Accounts are new
 * subscribers with unique keys.
 */
package belroria.util.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import belroria.TestSettings;
import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.subscriber.SubscriberTestData;
import belroria.util.geolocation.dao.GeoLocationDao;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class GeoLocationCheckerTest {
	static final long NET = 203L * 256 * 256 * 256 + 113 * 256; // 203.0.113.0

	@BeforeClass
	public static void loadRanges() throws Exception {
		File home = SubscriberTestData.home();
		SubscriberTestData.sql("delete from geo_location_ip_range where loc_id between 880201 and 880203");
		SubscriberTestData.sql("delete from geo_location_info where loc_id between 880201 and 880204");
		File ranges = new File(home, "geo_ranges.csv");
		File info = new File(home, "geo_info.csv");
		TestSettings.write(ranges, "Copyright\nstartIpNum,endIpNum,locId\n"
				+ "\"" + NET + "\",\"" + (NET + 127) + "\",\"880201\"\n"
				+ "\"" + (NET + 128) + "\",\"" + (NET + 191) + "\",\"880202\"\n"
				+ "\"" + (NET + 192) + "\",\"" + (NET + 255) + "\",\"880203\"\n");
		// 880202 has an empty region, and no range points at 880204.
		TestSettings.write(info, "Copyright\nlocId,country,region,city,postalCode,latitude,longitude\n"
				+ "880201,\"US\",\"VA\",\"Fairfax\",\"22030\",\"38.84\",\"-77.30\"\n"
				+ "880202,\"US\",\"\",\"Somewhere\",\"\",\"38.00\",\"-97.00\"\n"
				+ "880204,\"US\",\"\",\"\",\"\",\"\",\"\"\n"
				+ "880203,\"CA\",\"ON\",\"Toronto\",\"M5H\",\"43.65\",\"-79.38\"\n");
		new GeoLocationDao().loadGeoLocationTables(ranges.getPath(), info.getPath());
	}

	/**
	 * check is the check_geo_location flag, "1" for on and "0" for off, and tz is stored as
	 * time_zone_code, the state the address is matched against.
	 */
	static BelroRiaSubscriber account(String check, String tz) throws Exception {
		String id = SubscriberTestData.key("g");
		SubscriberTestData.sql("insert into SUBSCRIBERS(id, password, status, type, check_geo_location, time_zone_code) values(?,?,'A','ST',?,?)",
				id, id, check, tz);
		return BelroRiaSubscriberManager.findSubscriber(id);
	}

	@Test
	public void loadedRangesLocateAddresses() throws Exception {
		// .127 is the last address of the first range, so it resolves to Fairfax, VA.
		GeoLocationDao.GeoLocation loc = new GeoLocationDao().getLocation("203.0.113.127");
		assertEquals("Fairfax", loc.getCity());
		assertEquals("VA", loc.getStateOrRegion());
		assertEquals("ON", GeoLocationChecker.getStateOrRegionForIPAddress("203.0.113.255"));
		// .130 falls in 880202, whose region is empty, so the country "US" is returned instead.
		assertEquals("US", GeoLocationChecker.getStateOrRegionForIPAddress("203.0.113.130"));
		// An address in no loaded range gives null.
		assertNull(GeoLocationChecker.getStateOrRegionForIPAddress("192.0.2.1"));
	}

	@Test
	public void locationMustMatchTheAccountsState() throws Exception {
		BelroRiaSubscriber va = account("1", "VA");
		assertTrue(GeoLocationChecker.isIPAddressOKForAccount("203.0.113.5", va));
		assertTrue(GeoLocationChecker.isIPAddressOKForAccount("203.0.113.130", va)); // US, no state
		// .200 lies in the ON range, which does not match VA, so it is refused.
		assertFalse(GeoLocationChecker.isIPAddressOKForAccount("203.0.113.200", va));
		assertFalse(GeoLocationChecker.isIPAddressOKForAccount("192.0.2.1", va)); // in no range
		// With the check turned off, even an address in no range is accepted.
		assertTrue(GeoLocationChecker.isIPAddressOKForAccount("192.0.2.1", account("0", "VA")));
	}

	@Test
	public void restrictionRowsOverrideTheLocation() throws Exception {
		BelroRiaSubscriber va = account("1", "VA");
		// .201 lies in the ON range, but a row with is_restricted 0 allows it for this account.
		SubscriberTestData.sql("insert into geoloc_ipaddr_subscriber_restrict(ip_addr, subscriber_id, is_restricted) values('203.0.113.201', ?, 0)", va.getId());
		assertTrue(GeoLocationChecker.isIPAddressOKForAccount("203.0.113.201", va));

		// .9 lies in the VA range, yet a row with is_restricted 1 refuses it.
		SubscriberTestData.sql("insert into geoloc_ipaddr_subscriber_restrict(ip_addr, subscriber_id, is_restricted) values('203.0.113.9', ?, 1)", va.getId());
		assertFalse(GeoLocationChecker.isIPAddressOKForAccount("203.0.113.9", va));
		assertTrue(GeoLocationChecker.isRestrictedForAccount("203.0.113.9", va));

		// This restriction row's expiry date has passed, so it is ignored and the address falls
		// back to its VA range.
		SubscriberTestData.sql("insert into geoloc_ipaddr_subscriber_restrict(ip_addr, subscriber_id, is_restricted, expires_date) values('203.0.113.10', ?, 1, '2001-01-01')", va.getId());
		assertTrue(GeoLocationChecker.isIPAddressOKForAccount("203.0.113.10", va));
	}
}

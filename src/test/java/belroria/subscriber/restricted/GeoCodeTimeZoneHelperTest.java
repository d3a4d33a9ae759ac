/*
 * Writes 27 geo codes into geo_code_time_zone, one for each whole-hour offset, and clears the
 * caches. It then compares GeoCodeTimeZoneHelper.inTimeWindowRestriction for each code with its
 * own calculation of the local weekday and hour. Unknown and unlisted codes are checked against
 * California time.
 */
package belroria.subscriber.restricted;

import static org.junit.Assert.assertEquals;

import belroria.flusher.BelroriaFlusher;
import belroria.subscriber.SubscriberTestData;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Weekdays allow 16+add_hour_begin .. 16+add_hour_end local time (here 8:00 to 16:59); weekends are
 * restricted. Codes Q0..Q26 get the zones GMT-12 .. GMT+14, so together they cover every case.
 */
public class GeoCodeTimeZoneHelperTest {

	static String zone(int h) {
		// Builds zone ids such as "GMT-05:00" for -5 and "GMT+00:00" for 0.
		return String.format("GMT%s%02d:00", h < 0 ? "-" : "+", Math.abs(h));
	}

	@BeforeClass
	public static void zones() throws Exception {
		SubscriberTestData.home();
		for (int h = -12; h <= 14; h++) {
			String code = "Q" + (h + 12);
			// Deleting first means a rerun does not leave duplicate rows for a code.
			SubscriberTestData.sql("delete from geo_code_time_zone where geo_code = ?", code);
			SubscriberTestData.sql("insert into geo_code_time_zone(geo_code, geo_name, time_zone, add_hour_begin, add_hour_end) values(?,?,?,-8,0)",
					code, "test " + zone(h), zone(h));
		}
		// Clears the cached data so the helper reads the rows just written.
		BelroriaFlusher.getInstance().flushAll();
	}

	/**
	 * Returns true on weekends. Otherwise an unknown code gives false, and a known zone is
	 * restricted outside 8 to 16; for example, hour 17 gives true and hour 16 gives false.
	 */
	static boolean expected(String timeZone, boolean unknown) {
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
		int day = c.get(Calendar.DAY_OF_WEEK);
		if (day == Calendar.SATURDAY || day == Calendar.SUNDAY)
			return true;
		if (unknown)
			return false;
		int hour = c.get(Calendar.HOUR_OF_DAY);
		return hour < 8 || hour > 16;
	}

	@Test
	public void weekdayHoursAndWeekends() throws Exception {
		for (int h = -12; h <= 14; h++) {
			String code = "Q" + (h + 12);
			assertEquals(code + " " + zone(h), expected(zone(h), false), GeoCodeTimeZoneHelper.inTimeWindowRestriction(code));
		}
	}

	@Test
	public void unknownCodesUseCaliforniaAndTheDefaultRow() throws Exception {
		// XX and ZZ use California time and are never restricted on weekdays.
		assertEquals(expected("America/Los_Angeles", true), GeoCodeTimeZoneHelper.inTimeWindowRestriction("XX"));
		assertEquals(expected("America/Los_Angeles", true), GeoCodeTimeZoneHelper.inTimeWindowRestriction("ZZ"));
		// a code with no row is looked up as YY, which is checked like any other zone
		assertEquals(expected("America/Los_Angeles", false), GeoCodeTimeZoneHelper.inTimeWindowRestriction("Q99"));
		// A code with no row resolves to the California zone id.
		assertEquals("America/Los_Angeles", GeoCodeTimeZoneHelper.getTimeZoneIdForGeoCode("Q99"));
	}
}

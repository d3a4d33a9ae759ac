package belroria.subscriber.restricted;

import belroria.BelroRiaException;
import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps geo_code_time_zone in a static map keyed by upper-case geo code. The map is dropped on
 * each flush and reloaded on the next access.
 */
public class GeoCodeTimeZoneHelper {

    private static volatile Map<String, GeoCodeTimeZoneDto> geoCodeTimeZoneMap;
	
	private static final Logger logger = LoggerFactory.getLogger(GeoCodeTimeZoneHelper.class);
	
	/**
	 * Both base hours are 16, so with zero offsets the allowed window is only 16:00 to 16:59.
	 */
	private static final int BEGIN_HOUR = 16;
	private static final int END_HOUR = 16;
	
    static {
      { Flushable flusher = new Flushable() {
          @Override
          public synchronized void flush() {
              // The old map is left as it is for readers still holding it.
              // Setting the map to null makes the next getGeoCodeTimeZoneMap call reload it.
              geoCodeTimeZoneMap = null;
          }
      };
      BelroriaFlusher.getInstance().addFlushable(flusher); }
      
    }

    /**
     * Return map of geocode/geocode-time-zones as loaded from GeoCodeTimeZone table
     * 
     * @return map of geocode to GeoCodeTimeZone
     */
    public static Map<String, GeoCodeTimeZoneDto> getGeoCodeTimeZoneMap() {
        Map<String, GeoCodeTimeZoneDto> map = geoCodeTimeZoneMap;
        if (map != null) {
            return map;
        }

        GeoCodeTimeZoneDao dao = new GeoCodeTimeZoneDao();
        try {
            // The map is filled locally and cached only after loadAll succeeds, so a failed load
            // is retried on the next access.
            map = new HashMap<String, GeoCodeTimeZoneDto>(100);
            List<GeoCodeTimeZoneDto> dtos = dao.loadAll();
            for (GeoCodeTimeZoneDto dto : dtos) {
                String key = dto.getGeoCode();
                if (key != null) {
                	// Rows with a null code are skipped. Codes that differ only by case collapse
                	// to one entry, and the last one loaded wins.
                	map.put(key.toUpperCase(), dto);
                }
            }
            geoCodeTimeZoneMap = map;
        } catch (BelroRiaException e) {
        	logger.error("*** Exception *** ", e);
        }
        
        return map;
    }

    /**
     * Get GeoCodeTimzeZoneDto for given state-code.
     * 
     * @param key
     * @return The GeoCodeTimzeZoneDto for given key
     */
    public static GeoCodeTimeZoneDto getGeoCodeTimeZoneForGeoCode(String key) {
        // A null key throws NullPointerException at toUpperCase.
        Map<String, GeoCodeTimeZoneDto> map = geoCodeTimeZoneMap;
        if (map == null || map.isEmpty()) {
            map = getGeoCodeTimeZoneMap();
        }

        GeoCodeTimeZoneDto geoTime = map.get(key.toUpperCase());
        if (geoTime == null) {
        	logger.info("GeoGeocdeTimeZoneDto: code '" + key + "' not found, defaulting to YY");
            // Returns null if the "YY" row is also missing.
            geoTime = map.get("YY");
        }
        
        logger.info("GeoCodeTimeZoneDto: time_zone_code: " + key + " = " + (geoTime != null ? geoTime.getTimeZone() : null) );
        return geoTime;
    }

    /**
     * Get time-zone id for given state-code
     * 
     * @param key
     * @return String with time-zone id (See TimeZone.java) for given stateCode key
     */
    public static String getTimeZoneIdForGeoCode(String key) {

    	GeoCodeTimeZoneDto dto = getGeoCodeTimeZoneForGeoCode(key);
        return (dto != null ? dto.getTimeZone() : null);
    }

    /**
     * Get the current hour for the given state-code key
     * 
     * @param key
     * @return Integer indicating the current hour for the given state-code key
     */
    public static Integer getTimeZoneHour(String key) {
    	
    	// Only XX and YY count as unknown here. ZZ goes through the normal lookup, unlike in
    	// inTimeWindowRestriction.
    	boolean unknown = ("XX".equals(key) || "YY".equals(key));
    	
    	GeoCodeTimeZoneDto dto = (unknown ? 
    			GeoCodeTimeZoneHelper.getGeoCodeTimeZoneForGeoCode("CA") : GeoCodeTimeZoneHelper.getGeoCodeTimeZoneForGeoCode(key)); 
    			
    	int hourOfDay;

    	// For known keys, a null dto throws NullPointerException. For unknown keys, the dto is not
    	// used.
    	if (!unknown) {
    		
	        String timeZoneId = dto.getTimeZone();
	        // Java returns GMT for an id it does not recognize.
	        TimeZone tz = TimeZone.getTimeZone(timeZoneId);
	        Calendar calendar = new GregorianCalendar(tz);
	
	        Date dt = new Date();
	        calendar.setTime(dt);
	        hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
	        
    	} else {
    		
    		// for unknown codes, report an hour just inside or just outside the window
    		boolean isRestricted = inTimeWindowRestriction(key);
    		// Reports 17 when restricted and 16 otherwise. This sits outside or inside the window
    		// only while the offsets are zero.
    		hourOfDay = (isRestricted ? (END_HOUR+1) : END_HOUR);
    	}
    	
        return new Integer(hourOfDay);

    }

    /**
     * Return true if subscriber must adhere to time restriction
     * 
     * @param timeZoneCode
     * @return True if you must adhere to time restriction
     */
    public static boolean inTimeWindowRestriction(String timeZoneCode) {

    	// XX, YY and ZZ use the CA row, and only for the weekday check.
    	boolean unknown = ("XX".equals(timeZoneCode) || "YY".equals(timeZoneCode) || "ZZ".equals(timeZoneCode));
    	
        GeoCodeTimeZoneDto dto;
        if (unknown) {
            // for unknown use California
            dto = GeoCodeTimeZoneHelper.getGeoCodeTimeZoneForGeoCode("CA");
        } else {
            dto = GeoCodeTimeZoneHelper.getGeoCodeTimeZoneForGeoCode(timeZoneCode);
        }

        String timeZoneId = dto.getTimeZone();
        TimeZone tz = TimeZone.getTimeZone(timeZoneId);
        Calendar calendar = new GregorianCalendar(tz);

        Date dt = new Date();
        calendar.setTime(dt);
        
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Saturday and Sunday fall outside MONDAY..FRIDAY, so weekends are always restricted.
        if (dayOfWeek < Calendar.MONDAY || dayOfWeek > Calendar.FRIDAY) {
            return true;
        }

        // On weekdays, unknown codes are never restricted, whatever the hour.
        if (unknown) {
            return false;
        }

        // Both ends are inclusive. For example, offsets -2 and 1 give a window from 14 to 17.
        int beginHour = BEGIN_HOUR + dto.getAddHoursBegin();
        int endHour = (END_HOUR + dto.getAddHoursEnd());

        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        // Only whole hours are compared; minutes are ignored.
        if (hourOfDay < beginHour || hourOfDay > endHour) {
            return true;
        }
        
        return false;
    }

    public static void main(String[] as) {
        System.out.println("restricted: PA: " + inTimeWindowRestriction("PA"));
        System.out.println("restricted: Alaska: "
                + inTimeWindowRestriction("AK"));
        System.out.println("restricted: Hawaii: "
                + inTimeWindowRestriction("HI"));
        System.out.println("restricted: Oregon: "
                + inTimeWindowRestriction("OR"));
        System.out.println("restricted: New York: "
                + inTimeWindowRestriction("NY"));
        System.out.println("restricted: Canada/Newfoundland: "
                + inTimeWindowRestriction("NF"));
        System.out.println("restricted: Virgin Islands: "
                + inTimeWindowRestriction("VI"));
        System.out.println("restricted: Puerto Rico: "
                +     inTimeWindowRestriction("PR"));
        System.out.println("restricted: Unknown: "
                + inTimeWindowRestriction("XX"));
    }

}

/*
 * Decides whether an IPv4 address may be used by a subscriber account, creating a new
 * GeoLocationDao for each call. isIPAddressOKForAccount runs only when the subscriber's check flag
 * is "Y". A per-address override row wins when one exists. Otherwise the address's region must
 * equal the subscriber's time-zone code, or the region must be blank and the country "US". The
 * other two methods expose just the region lookup and just the override flag.
 */
package belroria.util.geolocation;

import belroria.subscriber.BelroRiaSubscriber;
import belroria.util.geolocation.dao.GeoLocationDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoLocationChecker {
    private static final Logger logger = LoggerFactory.getLogger(GeoLocationChecker.class);

    public static boolean isIPAddressOKForAccount(String ipAddr, BelroRiaSubscriber sub) {
        if (!sub.getCheckGeoLocation().equals("Y"))
            return true; // not turned on for account

        GeoLocationDao dao = new GeoLocationDao();

        Boolean isRestricted = dao.isIPAddressRestrictedForAccount(ipAddr, sub.getId());
        if (logger.isDebugEnabled())
            logger.debug(String.format("isIPAddressOKForAccount(): ipAddr: %s, sub.id: %s, isRestricted: %s", ipAddr,
                    sub.getId(), isRestricted));

        // A null result means no override row matched this address and subscriber; a stored
        // restricted flag of true makes the address not OK.
        if (isRestricted != null)
            return !isRestricted;

        GeoLocationDao.GeoLocation loc = dao.getLocation(ipAddr);
        // Also reached when the lookup failed with a database error, since getLocation logs errors
        // and returns null.
        if (loc == null)
            return false; // the IP is in no known range
        if (logger.isDebugEnabled())
            logger.debug(String.format("isIPAddressOKForAccount(): ipAddr: %s, state: %s, tz-code: %s", ipAddr,
                    loc.getStateOrRegion(), sub.getTimeZoneCode()));

        String stateOrRegion = loc.getStateOrRegion();
        // For example, region "CA" passes only for time-zone code "CA". A US location with a blank
        // region passes for any subscriber, and a non-US location with a blank region fails.
        return ((stateOrRegion == null || stateOrRegion.trim().length() == 0) && loc.getCountryCode().equals("US"))
                || (stateOrRegion != null && stateOrRegion.equals(sub.getTimeZoneCode()));
    }

    public static String getStateOrRegionForIPAddress(String ipAddr) {
        GeoLocationDao dao = new GeoLocationDao();
        GeoLocationDao.GeoLocation loc = dao.getLocation(ipAddr);
        if (loc == null)
            return null;

        if (logger.isDebugEnabled())
            logger.debug(String.format("getStateOrRegionForIPAddress(): ipAddr: %s, state: %s, country: %s", ipAddr,
                    loc.getStateOrRegion(), loc.getCountryCode()));

        String stateOrRegion = loc.getStateOrRegion();
        // The country code stands in when the region is null or only whitespace, so a blank-region
        // US address yields "US".
        return (stateOrRegion != null && stateOrRegion.trim().length() != 0) ? stateOrRegion : loc.getCountryCode();
    }

    public static boolean isRestrictedForAccount(String ipAddr, BelroRiaSubscriber sub) {
        GeoLocationDao dao = new GeoLocationDao();

        Boolean isRestricted = dao.isIPAddressRestrictedForAccount(ipAddr, sub.getId());
        // Having no override row, or a database error that left the flag null, counts as not
        // restricted.
        return (isRestricted != null) ? isRestricted : false;
    }
}

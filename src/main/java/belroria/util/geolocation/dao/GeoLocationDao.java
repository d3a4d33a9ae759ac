/*
 * Stores and queries IPv4 geolocation ranges and per-address restriction overrides in a database
 * reached through HMConnectionPool. getLocation turns a dotted address into a number and finds the
 * range row containing it, joined to that range's location info. isIPAddressRestrictedForAccount
 * reads the override rows for an address and a subscriber. loadGeoLocationTables fills the range
 * and info tables from two comma-separated files. main runs either a load or a single lookup from
 * the command line. Each database method takes its own pooled connection and releases it in a
 * finally block.
 */
package belroria.util.geolocation.dao;

import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoLocationDao {
    private static final Logger logger = LoggerFactory.getLogger(GeoLocationDao.class);

    /**
     * This is an inner class, so it can only be built from a GeoLocationDao instance, and its
     * constructor is package-private; its fields never change after construction.
     */
    public class GeoLocation {
        private String city;
        private String stateOrRegion;
        private String countryCode;
        private Date updateDate;

        GeoLocation(String city, String stateOrRegion, String countryCode, Date updateDate) {
            this.city = city;
            this.stateOrRegion = stateOrRegion;
            this.countryCode = countryCode;
            this.updateDate = updateDate;
        }

        public String getCity() {
            return this.city;
        }

        public String getStateOrRegion() {
            return this.stateOrRegion;
        }

        public String getCountryCode() {
            return this.countryCode;
        }

        public Date getUpdateDate() {
            return this.updateDate;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder(100);
            sb.append("city         : ").append(getCity()).append("\n");
            sb.append("state/region : ").append(getStateOrRegion()).append("\n");
            sb.append("country code : ").append(getCountryCode()).append("\n");
            sb.append("update date  : ").append(getUpdateDate());
            return sb.toString();
        }
    }

    /**
     * An address matches every range whose inclusive bounds contain its numeric value; if ranges
     * overlap, getLocation keeps only the first row returned, and the query sets no order.
     */
    private static String LOCATION_QUERY = "select i.city, i.state_or_region, i.country_code, i.update_date from geo_location_ip_range r, geo_location_info i where r.begin_ip <= ? and r.end_ip >= ? and r.loc_id = i.loc_id";

    /**
     * Returns null when no range matches or when any database error occurs. A malformed address
     * throws from ipToLong, because that call comes before the try block.
     */
    public GeoLocation getLocation(String ipAddress) {
        long ipValue = ipToLong(ipAddress);

        if (logger.isDebugEnabled())
            logger.debug("+++ getLocation(): IP: " + ipAddress + ", ipValue: " + ipValue);

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            conn = HMConnectionPool.getConnection();
            ps = conn.prepareStatement(LOCATION_QUERY);

            ps.setLong(1, ipValue);
            ps.setLong(2, ipValue);
            rs = ps.executeQuery();

            if (rs.next()) {
                if (logger.isDebugEnabled())
                    logger.debug("+++ got record for IP: " + ipAddress);

                return new GeoLocation(rs.getString(1), rs.getString(2), rs.getString(3), rs.getDate(4));
            }
        } catch (Exception e) {
            logger.error("*** ipAddress: " + ipAddress, e);
        } finally {
            SqlUtilities.releaseResources(rs, ps, conn);
        }

        return null;
    }

    /**
     * This query matches rows for this exact address that are either global (null subscriber) or
     * for this subscriber and are not expired. Unrestricted rows are sorted after restricted ones.
     */
    private static String STATUS_QUERY = "SELECT is_restricted, subscriber_id FROM geoloc_ipaddr_subscriber_restrict WHERE ip_addr = ? AND (subscriber_id is null OR subscriber_id = ?) AND (expires_date is null OR expires_date > now()) ORDER BY is_restricted desc, subscriber_id asc";

    public Boolean isIPAddressRestrictedForAccount(String ipAddress, String subscriberId) {
        if (logger.isDebugEnabled())
            logger.debug("+++ isIPAddressRestrictedForAccount(): IP: " + ipAddress + ", subscriberId: " + subscriberId);

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        Boolean rval = null;

        try {
            conn = HMConnectionPool.getConnection();
            ps = conn.prepareStatement(STATUS_QUERY);

            ps.setString(1, ipAddress);
            ps.setString(2, subscriberId);
            rs = ps.executeQuery();

            // the last matching record determines the result
            while (rs.next()) {
                if (logger.isDebugEnabled())
                    logger.debug("+++ got record for IP: " + ipAddress);

                // Any non-zero stored value counts as restricted.
                rval = new Boolean(rs.getInt(1) != 0);
            }
        } catch (Exception e) {
            logger.error(String.format("*** ipAddress: %s, subscriberId: %s", ipAddress, subscriberId), e);
        } finally {
            SqlUtilities.releaseResources(rs, ps, conn);
        }

        // The result stays null when no row matched or the query failed, and callers treat null as
        // having no override.
        return rval;
    }

    /**
     * Loads the range file, then the info file, skipping two header lines in each. An error in
     * either pass is logged rather than thrown, ends that pass, and leaves rows inserted so far in
     * place. The second pass is still attempted.
     */
    public void loadGeoLocationTables(String locationRangeFilename, String locationInfoFilename) throws Exception {
        Connection conn = null;
        PreparedStatement ps = null;
        BufferedReader br = null;
        String line;
        try {
            conn = HMConnectionPool.getConnection();

            // build prepared statement(s)
            String query = "insert into geo_location_ip_range(begin_ip, end_ip, loc_id) values(?,?,?)";
            ps = conn.prepareStatement(query);
            br = new BufferedReader(new FileReader(locationRangeFilename));

            // discard first 2 lines of input file
            br.readLine();
            br.readLine();

            while ((line = br.readLine()) != null) {
                // Quotes and all spaces are removed before splitting on commas, so a line such as
                // "1","2","3" gives begin 1, end 2, location 3.
                line = line.replaceAll("[\" ]", "");
                String[] tokens = line.split("[,]");
                long beginIP = Long.parseLong(tokens[0]);
                long endIP = Long.parseLong(tokens[1]);
                int locID = Integer.parseInt(tokens[2]);

                ps.setLong(1, beginIP);
                ps.setLong(2, endIP);
                ps.setInt(3, locID);

                ps.executeUpdate();
            }
        } catch (Exception e) {
            logger.error("*** Exception inserting geo location ip range ***", e);
        } finally {
            // The first pass's connection and statement are released here, before the second pass
            // takes a new connection.
            SqlUtilities.releaseResources(null, ps, conn);

            if (br != null)
                br.close();
            // If opening the second file fails, br stays null, so the second finally does not
            // close the first reader again.
            br = null;
        }

        try {
            conn = HMConnectionPool.getConnection();

            // build prepared statement(s)
            String query = "insert into geo_location_info(loc_id, country_code, state_or_region, city, postal_code, latitude, longitude) values(?,?,?,?,?,?,?)";
            ps = conn.prepareStatement(query);
            br = new BufferedReader(new FileReader(locationInfoFilename));

            // discard first 2 lines of input file
            br.readLine();
            br.readLine();

            while ((line = br.readLine()) != null) {
                // Only quotes are stripped, so spaces inside city names stay. Commas inside a
                // quoted field do not split it, and trailing empty fields are kept.
                String[] tokens = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
                for (int i = 0; i < tokens.length; i++)
                    tokens[i] = tokens[i].replaceAll("[\"]", "");
                // Each line needs at least seven fields; a shorter line throws an index error,
                // which ends the pass. Latitude and longitude are stored as text.
                int locID = Integer.parseInt(tokens[0]);
                String countryCode = tokens[1];
                String stateOrRegion = tokens[2];
                String city = tokens[3];
                String postalCode = tokens[4];
                String latitude = tokens[5];
                String longitude = tokens[6];

                ps.setInt(1, locID);
                ps.setString(2, countryCode);
                ps.setString(3, stateOrRegion);
                ps.setString(4, city);
                ps.setString(5, postalCode);
                ps.setString(6, latitude);
                ps.setString(7, longitude);

                ps.executeUpdate();
            }
        } catch (Exception e) {
            logger.error("*** Exception inserting geo location info ***", e);
        } finally {
            SqlUtilities.releaseResources(null, ps, conn);

            if (br != null)
                br.close();
        }
    }

    /**
     * 256^3 is 16777216, which fits in an int.
     */
    private static final int I_256_X_256_X_256 = 256 * 256 * 256;
    private static final int I_256_X_256 = 256 * 256;

    private long ipToLong(String ipAddress) {
        // Fewer than four dot-separated parts throws an index error, and a non-numeric part throws
        // NumberFormatException. Octet ranges are not checked.
        String[] parts = ipAddress.split("[.]");

        if (logger.isDebugEnabled())
            logger.debug(String.format("parts[]: %s, %s, %s, %s", parts[0], parts[1], parts[2], parts[3]));

        long value = Long.parseLong(parts[0]) * I_256_X_256_X_256;
        value += Integer.parseInt(parts[1]) * I_256_X_256;
        value += Integer.parseInt(parts[2]) * 256;
        value += Integer.parseInt(parts[3]);

        return value;
    }

    /**
     * The mode "load" expects the range and info file names, and "lookup" expects one address. Any
     * other mode does nothing, and every run exits with status 0.
     */
    public static void main(String[] args) {
        GeoLocationDao dao = new GeoLocationDao();

        String mode = args[0];
        if (mode.equals("load")) {
            String ipRangeFilename = args[1];
            String ipLocationFilename = args[2];

            try {
                dao.loadGeoLocationTables(ipRangeFilename, ipLocationFilename);
            } catch (Exception e) {
                logger.error("Exception: " + e.getMessage());
            }
        } else if (mode.equals("lookup")) {
            String newLine = "\n";
            String ipAddress = args[1];

            GeoLocation gl = dao.getLocation(ipAddress);
            if (gl == null)
                System.out.println(String.format("IP Address: %s: no location found", ipAddress));
            else
            System.out.println(String.format("IP Address: %s %s"
                    + "      City: %s %s" + "     State: %s %s" + "   Country: %s", ipAddress, newLine, (gl
                    .getCity() != null) ? gl.getCity() : "n/a", newLine, (gl.getStateOrRegion() != null) ? gl
                    .getStateOrRegion() : "n/a", newLine, (gl.getCountryCode() != null) ? gl.getCountryCode() : "n/a"));
        }

        System.exit(0);
    }
}

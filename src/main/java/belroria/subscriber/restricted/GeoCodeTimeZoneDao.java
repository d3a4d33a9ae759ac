/*
 * Reads rows of geo_code_time_zone over a pooled connection and maps each one into a
 * GeoCodeTimeZoneDto. findByGeoCode and loadAll each open a connection, run one prepared query and
 * pass the ResultSet to xferToList, which copies the columns by position. Resources are released
 * in finally whether the query succeeds or fails. Any exception, including a SQLException, reaches
 * callers as a BelroRiaException built from its message.
 */
package belroria.subscriber.restricted;

import belroria.BelroRiaException;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provide access to state fips code time zone utilities
 * 
 * 
 */
public class GeoCodeTimeZoneDao {
    /**
     * Both queries list the same five columns in the same order, because xferToList reads them by
     * index 1 to 5.
     */
    private static final String SELECT_TIMEZONE_BY_GEOCODE_QUERY = "select geo_code, geo_name, time_zone, add_hour_begin, add_hour_end from geo_code_time_zone where geo_code = ?";
    private static final String SELECT_ALL_TIMEZONE_QUERY = "select geo_code, geo_name, time_zone, add_hour_begin, add_hour_end from geo_code_time_zone ";

    /**
     * Find GeoCodeTimeZone by geo-code
     * 
     * @param geoCode
     *            The geo code
     * 
     * @return TimeZoneDto for provided geo-code
     * @throws BelroRiaException
     */
    public GeoCodeTimeZoneDto findByGeoCode(String geoCode)
            throws BelroRiaException {

        // If no row matches, get(0) throws, and the caller receives a BelroRiaException. If several
        // rows match, the first is returned.
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            conn = HMConnectionPool.getConnection();
            ps = conn.prepareStatement(SELECT_TIMEZONE_BY_GEOCODE_QUERY);
            ps.setString(1, geoCode);
            rs = ps.executeQuery();
            return xferToList(rs).get(0);
        } catch (Exception e) {
            // Only the exception's message text is handed to BelroRiaException.
            throw new BelroRiaException(e.getLocalizedMessage());
        } finally {
            SqlUtilities.releaseResources(rs, ps, conn);
        }
    }

    /**
     * Return all GeocodeTimeZones
     * 
     * @return All GeocodeTimeZones
     * @throws BelroRiaException
     */
    public List<GeoCodeTimeZoneDto> loadAll() throws BelroRiaException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            conn = HMConnectionPool.getConnection();
            ps = conn.prepareStatement(SELECT_ALL_TIMEZONE_QUERY);
            rs = ps.executeQuery();
            // An empty table yields an empty list, not an exception.
            return xferToList(rs);
        } catch (Exception e) {
            throw new BelroRiaException(e.getLocalizedMessage());
        } finally {
            SqlUtilities.releaseResources(rs, ps, conn);
        }
    }

    /**
     * Helper to transfer results to list
     * 
     * @param rs
     * @return List of GeoCodeTimeZone from provided ResultSet
     * @throws SQLException
     */
    private List<GeoCodeTimeZoneDto> xferToList(ResultSet rs)
            throws SQLException {

        List<GeoCodeTimeZoneDto> l = new ArrayList<GeoCodeTimeZoneDto>();
        // Rows are added in the order the database returns them; neither query has ORDER BY, so
        // that order is not fixed.
        while (rs.next()) {
            GeoCodeTimeZoneDto dto = new GeoCodeTimeZoneDto();
            String geoCode = rs.getString(1);
            dto.setGeoCode(geoCode);
            dto.setGeoName(rs.getString(2));
            dto.setTimeZone(rs.getString(3));
            // getInt returns 0 when the column is SQL NULL, so a missing hour offset reads as 0.
            dto.setAddHoursBegin(rs.getInt(4));
            dto.setAddHoursEnd(rs.getInt(5));
            l.add(dto);
        }
        return l;
    }

    /**
     * Prints every loaded zone, then looks up VA on its own. Any failure, including no VA row, is
     * printed to standard error.
     */
    public static void main(String as[]) {
        GeoCodeTimeZoneDao dao = new GeoCodeTimeZoneDao();

        try {
            List<GeoCodeTimeZoneDto> l = dao.loadAll();
            System.out.println("Retrieved " + l.size() + "time zones");
            for (GeoCodeTimeZoneDto dto : l) {
                System.out.println("geo-code, time-zone: " + dto.getGeoCode()
                        + ", " + dto.getTimeZone());

            }

            GeoCodeTimeZoneDto dto = dao.findByGeoCode("VA");
            System.out.println("geo-code, time-zone: " + dto.getGeoCode() + ", "
                    + dto.getTimeZone());

        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
        }
    }
}

package belroria.util.config;

import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes key/value rows in config_properties. Each method takes its own pooled
 * connection and releases it before returning.
 */
public class ConfigPropertyDao {

    private static final Logger logger =
            LoggerFactory.getLogger(ConfigPropertyDao.class);

    private static final String SELECT_PROPERTY_SQL =
            "select config_value from config_properties where config_key = ?";

    /**
     * Looks up value for supplied key
     * 
     * @param key
     *            key to look for
     * @return value or null
     */
    public String getValueForKey(final String key) {

        // Stays null when no row matches, when the stored value is null, or when the query fails.
        String rval = null;

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = HMConnectionPool.getConnection();
            ps = conn.prepareStatement(SELECT_PROPERTY_SQL);

            ps.setString(1, key);

            if (logger.isDebugEnabled()) {
                logger.debug("+++ getValueForKey(): ps: " + ps.toString());
            }
            rs = ps.executeQuery();
            // Only the first row is read. With duplicate keys, the database's row order decides
            // which value is returned.
            if (rs.next()) {
                rval = rs.getString(1); // should only have
                                        // one record
                                        // anyway.
            }

        } catch (final Exception e) {
            // Failures are logged and not thrown, so the caller just sees null.
            logger.error(String.format("*** key: %s", key), e);
        } finally {
            SqlUtilities.releaseResources(rs, ps, conn);
        }

        return rval;
    }

    private static String INSERT_PROPERTY_SQL =
            "insert into config_properties (config_value, config_key) values (?, ?)";

    private static String UPDATE_PROPERTY_SQL =
            "update config_properties set config_value = ? where config_key = ?";

    private static final String DELETE_PROPERTY_SQL =
            "delete from config_properties where config_key = ?";

    /**
     * Set the supplied key and value. If key already present, update, else do
     * an insert.
     * 
     * @param key
     *            key to look for
     * @param value
     *            value to insert or update
     */
    public void setValueForKey(final String key, final String value) {

        // The update runs first. When it matches no row, the insert runs on the same connection.

        Connection conn = null;
        PreparedStatement ps = null;

        try {
            conn = HMConnectionPool.getConnection();
            ps = conn.prepareStatement(UPDATE_PROPERTY_SQL);

            // Both statements bind value first and key second, so one set of bindings serves
            // either.
            ps.setString(1, value);
            ps.setString(2, key);

            if (logger.isDebugEnabled()) {
                logger.debug("+++ setValueForKey(): ps: " + ps.toString());
            }
            if (ps.executeUpdate() == 0) {
                ps.close();
                ps = conn.prepareStatement(INSERT_PROPERTY_SQL);
                ps.setString(1, value);
                ps.setString(2, key);
                ps.executeUpdate();
            }
        } catch (final Exception e) {
            // Failures are logged with key and value and not thrown, so the caller is not told.
            logger.error(String.format("*** key: %s, value: %s", key, value), e);
        } finally {
            SqlUtilities.releaseResources(null, ps, conn);
        }
    }

    /**
     * Delete the record for the supplied key, if it exists.
     * 
     * @param key
     *            key to look for
     */
    public void deleteForKey(final String key) {

        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = HMConnectionPool.getConnection();
            ps = conn.prepareStatement(DELETE_PROPERTY_SQL);
            ps.setString(1, key);

            if (logger.isDebugEnabled()) {
                logger.debug("+++ deleteForKey(): ps: " + ps.toString());
            }
            // A missing key deletes zero rows and is not treated as an error.
            ps.executeUpdate();

        } catch (final Exception e) {
            logger.error(String.format("*** key: %s", key), e);
        } finally {
            SqlUtilities.releaseResources(null, ps, conn);
        }
    }
}

/*
 * Maps numeric collaboration session ids to human-readable keys stored in the RT_SESSION_KEYS
 * table. getSessionKey returns the key already mapped to a session. Otherwise it claims the first
 * unassigned row, one whose sid is null or 0, by writing the session id into it. findSessionId
 * does the reverse lookup from key to id. A key with no row raises
 * CollabExceptionSessionDoesNotExist, which CollabTutorServlet reports as "error-NoSuchSession".
 * Keys are never created here; they must already exist as rows, and running out of free rows is an
 * error.
 */
package belroria.collab;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import sb.util.SbException;

/**
 * Manage a human readable collaboration session id
 * 
 * 
 */

public class SessionKeyManager {

    private static SessionKeyManager __instance;

    /**
     * Get singleton instance
     * 
     * @return Instance
     */
    public static synchronized SessionKeyManager getInstance() {
        if (__instance == null) {
            __instance = new SessionKeyManager();
        }
        return __instance;
    }

    /** DB table for keys */
    String keyTable = "RT_SESSION_KEYS";

    /** prevent construction */
    private SessionKeyManager() {
    }

    /**
     * Get Session key
     * 
     * @return key for tutorSession
     */
    public synchronized String getSessionKey(int tutorSession) throws SbException {
        // The method is synchronized on the singleton, so two callers in this JVM cannot claim the
        // same free row at once.
        Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
        try {
            // check for an existing key
            String sql = "select sid_key from RT_SESSION_KEYS where sid = ?";

            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, tutorSession);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }

            // grab an empty key and dole it out
            Statement smt = conn.createStatement();
            // Any row whose sid is null or 0 counts as free, and only the first row returned is
            // used.
            rs = smt.executeQuery("select sid_key from RT_SESSION_KEYS where sid is null or sid = 0");
            if (rs.next()) {
                String humanKey = rs.getString(1);

                sql = "update RT_SESSION_KEYS set sid = " + tutorSession + " WHERE sid_key = '" + humanKey + "'";

                smt = conn.createStatement();
                int result = smt.executeUpdate(sql);
                // An update count of 0 means no row has that key any more, so the claim failed.
                if (result == 0) {
                    throw new BelroRiaException("Unable to map  RT_SESSION_KEYS for " + humanKey + " and  "
                            + tutorSession);
                }
                return humanKey;
            } else {
                throw new BelroRiaException("Could not find a free session key");
            }
            

        } catch (Exception e) {
            // Every failure, including BelroRiaException, surfaces wrapped in SbException.
            throw new SbException(e);
        } finally {
            try {
                // Closing in finally returns the connection on every path, including the early
                // returns above.
                conn.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Find session id by session key
     * 
     * @param sessionKey
     * @return sessionId
     * @throws SbException
     *             if no session exists for the key
     */
    public synchronized static int findSessionId(String sessionKey) throws SbException {
        // Being static synchronized, this locks on the class, not on the instance lock that
        // getSessionKey holds, so the two methods do not block each other.
        Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
        try {
            String sql = "select sid from RT_SESSION_KEYS where sid_key = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, sessionKey);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                throw new CollabExceptionSessionDoesNotExist(sessionKey);
            }
        } catch (SbException sbe) {
            // Passing SbException subtypes through unwrapped keeps
            // CollabExceptionSessionDoesNotExist recognisable to callers that test its type.
            throw sbe;
        } catch (Exception e) {
            throw new SbException(e);
        } finally {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }
    }
}

/*
 * Lazily builds one DBCP BasicDataSource from the belroria data source settings and hands out
 * pooled JDBC connections through the static getConnection. A flushable registered with
 * BelroriaFlusher when the class loads closes the current pool and drops the instance, so the next
 * getInstance call builds a fresh pool from the current settings. Callers must close each
 * connection to give it back to the pool.
 */
package belroria.util;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.LoggerFactory;

import sb.datasource.DataSource;

/**
 * Maintains the database connection pool for belroria.
 * 
 * Dependencies: DBCP
 */

public class HMConnectionPool {

    /**
     * The static flush callback logs through java.util.logging; instance methods log through
     * slf4j.
     */
    private static Logger __logger = Logger.getLogger(HMConnectionPool.class.getName());

    /**
     * The pool's active cap, also used as the limit in getIsOK and in the status text.
     */
    private static final int MAX_ACTIVE = 20;
    
    /**
     * Created on demand by getInstance and reset to null by the flush callback.
     */
    private static HMConnectionPool __instance;

    static {
        BelroriaFlusher.getInstance().addFlushable(new Flushable() {
            @Override
            public void flush() {
                if (__instance != null) {
                    try {
                        __instance.flushAux();
                    } catch (Throwable th) {
                        __logger.log(Level.SEVERE, "Error getting instance", th);
                    }
                }
                // Cleared even when flushAux throws, so a pool that failed to close is never
                // handed out again.
                __instance = null;
            }
        });

    }
    /**
     * Synchronized so that concurrent first calls create only one pool.
     */
    public static synchronized HMConnectionPool getInstance() {
        if (__instance == null) {
            __instance = new HMConnectionPool();
        }
        return __instance;
    }

    /**
     * getConnectionAux logs failures and throws SQLException, which is wrapped here in a
     * BelroRiaException.
     */
    public static Connection getConnection() throws BelroRiaException {
        try {
            return HMConnectionPool.getInstance().getConnectionAux();
        } catch (SQLException se) {
            throw new BelroRiaException(se, "Could not not get connection");
        }
    }

    /***************** instance vars **************/

    BasicDataSource _dataSource;

    /**
     * A setup failure is only logged; getConnection then throws, and getIsOK is false if
     * _dataSource was never created.
     */
    private HMConnectionPool() {
        try {
            DataSource source = BelroRiaProperties.getInstance().getDataSourceObject();
            String jdbcURL = source.getInfo().getURL();
    
            String user = source.getInfo().getUser();
            String password = source.getInfo().getPassword();
    
            // Instantiate generic apache commons data source
            _dataSource = new BasicDataSource();
            
            // Connections that are borrowed and never closed are reclaimed by the pool, with the
            // borrowing stack trace logged.
            _dataSource.setLogAbandoned(true);
            _dataSource.setRemoveAbandoned(true);
    
            // The pool opens 2 connections at start, keeps at most 2 idle, and allows up to
            // MAX_ACTIVE in use.
            _dataSource.setInitialSize(2);
            _dataSource.setMaxIdle(2);
            _dataSource.setMaxActive(MAX_ACTIVE);
            // With testing on borrow and return off, the validation query runs only on idle
            // connections, during the evictor pass every 60 seconds.
            _dataSource.setValidationQuery("select 1");
            _dataSource.setTestOnBorrow(false);
            _dataSource.setTestOnReturn(false);
            _dataSource.setTestWhileIdle(true);
            _dataSource.setTimeBetweenEvictionRunsMillis(60 * 1000L);
            
            // connections idle for at least 45 seconds may be evicted
            _dataSource.setMinEvictableIdleTimeMillis(45 * 1000L);
            _dataSource.setDriverClassName(source.getInfo().getDriver());
            _dataSource.setUsername(user);
            _dataSource.setPassword(password);
            _dataSource.setUrl(jdbcURL);
    
            __logger.info(String.format("Initializing HmConnectionPool: max=%d, info=%s", MAX_ACTIVE,_dataSource));
    
            // With all 20 connections in use, a borrow waits up to 10 seconds and then fails,
            // which callers see as a BelroRiaException.
            _dataSource.setMaxWait(1000 * 10);
            
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("Error setting up DB Connection pool", e);
        }
    }

    /**
     * Any failure, including pool exhaustion or a flushed pool, is thrown as an SQLException.
     */
    private Connection getConnectionAux() throws SQLException {
        try {
            Connection conn = _dataSource.getConnection();
    
            // A null is turned into an exception so callers never receive a null connection.
            if (conn == null)
                throw new SQLException("DBPool returned null connection!");
    
            return conn;
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("Error getting connection", e);
            throw new SQLException("Error getting connection", e);
        }
    }

    /**
     * Closes the pool's connections; this instance is left unusable and must be dropped, as the
     * flush callback does.
     */
    public void flushAux() {
        try {
            if (_dataSource != null) {
                _dataSource.close();
            }
        } catch (SQLException sqe) {
            LoggerFactory.getLogger(getClass()).error("Error flushing DB Connection pool", sqe);
        }

        // Cleared even if close failed; this instance then fails every request until flush drops
        // it.
        _dataSource = null;
    }

    /**
     * Returns text such as "HmConnectionPool status: max=20  numActive=3   numIdle=2", "Pool is
     * null" after a failed setup or a flush, or the error message if reading the counts throws.
     */
    public String getStatus() {
        String ret = "";
        try {
            if (_dataSource == null)
                return "Pool is null";
    
            ret = String.format("HmConnectionPool status: max=%d  numActive=%d   numIdle=%d",
                    MAX_ACTIVE, _dataSource.getNumActive(),
                    _dataSource.getNumIdle());
    
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("Error getting DB connection pool status", e);
            ret = e.getMessage();
        }
        return ret;
    }

    /**
     * With MAX_ACTIVE at 20, 19 active connections still report OK and 20 do not; a missing pool
     * is never OK.
     */
    public boolean getIsOK() {
        if (_dataSource == null) {
            return false;
        }
        // not OK once every connection is in use
        if (_dataSource.getNumActive() > MAX_ACTIVE - 1) {
            return false;
        }
        return true;
    }
    
    /**
     * Borrows 4 connections one after another, closing each before the next, and prints how long
     * each query takes. The list check reports when the pool hands back an object equal to one
     * seen earlier.
     */
    private static void stressTestIt() throws Exception {
        List<Connection> conns=new ArrayList<>();
                
        long startTotal = System.currentTimeMillis();
        System.out.println("Testing start: " + startTotal);
        
        for(int i=0;i < 4;i++) {
            long start = System.currentTimeMillis();
            Connection conn = getConnection();
            
            if(conns.contains(conn)) {
                System.out.println("CONNECTION REUSE!");
            }
            else {
                conns.add(conn);
            }
            
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("select * from BOOKINFO where textcode like 'cpm%'");
            int dl= 0;
            while(rs.next()) {
                dl += rs.getString(1).length();
            }            
            
            conn.close();
            System.out.println(String.format("Test  %d done. Time: %d Length: %d", i,(System.currentTimeMillis()-start),dl));
        }
        System.out.println("Testing complete: " + (System.currentTimeMillis()-startTotal));            
    }
    
    /**
     * The 10-second pause is shorter than the 45-second idle age needed for eviction, so the
     * second run can reuse connections left idle by the first.
     */
    public static void main(String args[]) {
        try {
            stressTestIt();
            Thread.sleep(10 * 1000);
            stressTestIt();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}

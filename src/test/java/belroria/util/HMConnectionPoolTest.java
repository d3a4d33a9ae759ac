/*
 * Checks that the connection pool singleton hands out valid connections, and that flushing
 * everything drops the pool, so the next getInstance builds a new one that still works.
 */
package belroria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

import belroria.TestSettings;
import belroria.flusher.BelroriaFlusher;

public class HMConnectionPoolTest {

	@BeforeClass
	public static void settings() throws Exception {
		TestSettings.home();
	}

	@Test
	public void poolHandsOutConnectionsAndIsRebuiltAfterAFlush() throws Exception {
		HMConnectionPool pool = HMConnectionPool.getInstance();
		// isValid(5) waits at most five seconds for the database to answer; try-with-resources
		// closes the connection afterwards.
		try (Connection conn = HMConnectionPool.getConnection()) {
			assertTrue(conn.isValid(5));
		}
		assertTrue(pool.getIsOK());

		BelroriaFlusher.getInstance().flushAll();
		// The old instance is kept in pool, so its status can be read after the flush has emptied
		// it.
		assertEquals("Pool is null", pool.getStatus());
		assertNotSame(pool, HMConnectionPool.getInstance());
		try (Connection conn = HMConnectionPool.getConnection()) {
			assertTrue(conn.isValid(5));
		}
	}
}

/*
 * Inserts a deny prefix into RT_SECURITY_RESTRICTION and flushes, so that the checks below run
 * after the new row. It then tests both the boolean lookup and the throwing check. The finally
 * block deletes the row and flushes again, so later tests run without the restriction.
 */
package belroria.collab.security;

import static belroria.collab.CollabTestSupport.update;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belroria.collab.CollabTestSupport;
import belroria.flusher.BelroriaFlusher;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Addresses starting with a prefix of RT_SECURITY_RESTRICTION are denied.
 */
public class SecurityManagerTest {

	@BeforeClass
	public static void settings() throws Exception {
		CollabTestSupport.home();
	}

	@Test
	public void addressesWithARestrictedPrefixAreDenied() throws Exception {
		update("insert ignore into RT_SECURITY_RESTRICTION(address_deny) values('203.0.113.')");
		try {
			BelroriaFlusher.getInstance().flushAll();
			assertTrue(SecurityManager.getInstance().isDenied("203.0.113.10"));
			assertFalse(SecurityManager.getInstance().isDenied("203.0.114.10"));
			SecurityManager.checkIfAllowed("198.51.100.1");
			try {
				SecurityManager.checkIfAllowed("203.0.113.99");
				fail("restricted address allowed");
			} catch (BelroRiaSecurityException e) {
				// expected
			}
			SecurityManager.main(new String[0]);
		} finally {
			update("delete from RT_SECURITY_RESTRICTION where address_deny = '203.0.113.'");
			BelroriaFlusher.getInstance().flushAll();
		}
	}
}

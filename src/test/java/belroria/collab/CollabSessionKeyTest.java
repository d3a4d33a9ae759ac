/*
 * Checks that two sessions made with newSession get different human keys, and that
 * CollabSessionKey maps a key to its sid and back. After invalidateSession, the session can no
 * longer be built, and an unknown key fails with CollabExceptionSessionDoesNotExist.
 */
package belroria.collab;

import static belroria.collab.CollabTestSupport.newClientId;
import static belroria.collab.CollabTestSupport.newSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sessions take their human readable keys from the pool in RT_SESSION_KEYS.
 */
public class CollabSessionKeyTest {

	@BeforeClass
	public static void settings() throws Exception {
		CollabTestSupport.home();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		CollabTestSupport.cleanUp();
	}

	@Test
	public void eachSessionKeepsItsOwnKeyUntilItIsInvalidated() throws Exception {
		String[] s1 = newSession(newClientId());
		String[] s2 = newSession(newClientId());
		// s1[2] is the sid and s1[3] the key from the answer "OK:cid:sid:key".
		int sid = Integer.parseInt(s1[2]);
		assertNotEquals(s1[3], s2[3]);
		// Looked up twice, so a repeated lookup must return the same key, not draw a new one from
		// the pool.
		assertEquals(s1[3], CollabSessionKey.lookupSessionKey(sid));
		assertEquals(s1[3], CollabSessionKey.lookupSessionKey(sid));
		assertEquals(sid, CollabSessionKey.lookupSessionId(s1[3]));
		assertEquals(s1[3], CollabSession.lookupSession(s1[3]).getSessionKey().getHumanKey());

		// After invalidation, building CollabSession for the sid must throw
		// CollabExceptionSessionDoesNotExist.
		new CollabSession(sid).invalidateSession();
		try {
			new CollabSession(sid);
			fail("invalidated session found");
		} catch (CollabExceptionSessionDoesNotExist e) {
			// expected
		}
		try {
			CollabSessionKey.lookupSessionId("no_such_key");
			fail("unknown key found");
		} catch (CollabExceptionSessionDoesNotExist e) {
			// expected
		}
	}
}

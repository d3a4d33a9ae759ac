/*
 * Process-wide cache of BelroRiaUser objects, keyed by lower-cased member key and created on first
 * request. getUser loads any user not yet cached and maps a null or empty key to 'guest'. newUser
 * forces a fresh load from the table, except for the shared GUEST and SCHOOL accounts.
 */
package belroria;

import java.util.Map;
import java.util.TreeMap;

public class BelroRiaUserManager {
	private static BelroRiaUserManager __instance;

	public static synchronized BelroRiaUserManager getInstance() {
		if (__instance == null) {
			__instance = new BelroRiaUserManager();
		}
		return __instance;
	}

	Map _mapUsers = new TreeMap();

	private BelroRiaUserManager() {
	}

	public synchronized void flushCache() {
		_mapUsers.clear();
	}

	public void removeUser(String sUser) {
		try {
			// If the user is not cached, getUser loads it only so that it can be removed; every
			// error here is swallowed.
			BelroRiaUser user = BelroRiaUserManager.getInstance().getUser(sUser);
			if (user != null) {
				removeUser(user);
			}
		} catch (Exception moE) {
		}
	}

	public synchronized void removeUser(BelroRiaUser user) {
		_mapUsers.remove(user.getMemberKey().toLowerCase());
	}

	public BelroRiaUser newUser(String sUserKey) throws BelroRiaException {
		if (!(sUserKey.equalsIgnoreCase("GUEST") || sUserKey
				.equalsIgnoreCase("SCHOOL"))) {
			removeUser(sUserKey);
		}
		return getUser(sUserKey);
	}

	public synchronized BelroRiaUser getUser(String sUserKey) throws BelroRiaException {
		try {
			if (sUserKey == null || sUserKey.length() == 0) {
				sUserKey = "guest";
			}
			// Lower-casing makes lookups case-insensitive, so 'Bob' and 'bob' share one entry and
			// one loaded row.
			BelroRiaUser user = (BelroRiaUser) _mapUsers.get(sUserKey
					.toLowerCase());

			if (user == null) {
				user = new BelroRiaUser(sUserKey);
				_mapUsers.put(sUserKey.toLowerCase(), user);
			}
			return user;
		} catch (Exception moE) {
			throw new BelroRiaException(moE, "Error user account '" + sUserKey
					+ "'");
		}
	}
}

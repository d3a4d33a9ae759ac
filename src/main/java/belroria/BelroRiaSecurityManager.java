/*
 * Checks a user name and password against two fixed pairs. It returns true only when both strings
 * match one pair exactly, including case.
 */
package belroria;

public class BelroRiaSecurityManager {
	static BelroRiaSecurityManager __instance;

	public static BelroRiaSecurityManager getInstance() {
		if (__instance == null) {
			__instance = new BelroRiaSecurityManager();
		}

		return __instance;
	}

	private BelroRiaSecurityManager() {
	}

	public static boolean login(String sUser, String sPassword) {
		if (sUser.equals("belroria") && sPassword.equals("BELRORIA_PASSWORD_PLACEHOLDER"))
			return true;

		if (sUser.equals("author") && sPassword.equals("AUTHOR_PASSWORD_PLACEHOLDER"))
			return true;

		return false;
	}
}

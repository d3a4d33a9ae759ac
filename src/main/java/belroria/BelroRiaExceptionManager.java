package belroria;

import sb.client.data.SbRecordSet;
import sb.util.SbException;

/**
 * 
 * singleton for BelroRiaException message lookups. Lookups currently return the key unchanged.
 *  
 */
public class BelroRiaExceptionManager {

	// INSTANCE
	private static BelroRiaExceptionManager __instance;

	public static BelroRiaExceptionManager getInstance() {
		if (__instance == null) {
			__instance = new BelroRiaExceptionManager();
		}
		return __instance;
	}
	/** returns the message for a token having the format 'SYSTEM:TOKEN';
	 * currently the token itself
	 * 
	 * @param sToken
	 * @return
	 */
	public static String getException(String sToken) {
		// Returns the token unchanged, for example "SYSTEM:TOKEN".
		String s = sToken;		
		return s;
	}
	
	/** return the string for the key; currently the key itself
	 * @param sKey
	 * @return
	 * @throws SbException
	 */
	public String doLookup(String sKey) throws SbException {
		return sKey;
	}
	
	/** reset the singleton 
	 * 
	 *
	 */
	public static void flush() {
		// Sets the instance field to null.
		__instance = null;
	}

	SbRecordSet _rsExceptions;

	
	/** create an instance of the manager
	 * 
	 *
	 */
	private BelroRiaExceptionManager() {
	}
}

package belroria;

import java.util.HashMap;
import java.util.Map;

import sb.util.SbMessage;

/** A HashMap that stores a set of HTML texts
 *  acociating each text with an index.
 */
public class StepUnitHTMLManager {
	
	/**
	 * Singleton, created on first use by getInstance.
	 */
	static StepUnitHTMLManager __instance;

	/** Returns the HTML text associated with specified index.
	 * 
	 * @param sIndex
	 * @return The text
	 */
	public static String getRegisteredHTMLText(String sIndex) {
		// An unknown index is logged and yields an empty string rather than an exception.
		try {
			return getInstance().getRegisteredHTMLTextAux(sIndex);
		}catch(BelroRiaException se) {
			SbMessage.println(se,"Error getting registered HTML text");
		}
		return "";		
	}
	
	/** Returns singleton instance. 
	 * 
	 * @return The instance
	 */
	public static synchronized StepUnitHTMLManager getInstance() {
		
		if (__instance == null)
			__instance = new StepUnitHTMLManager();
		
		return __instance;
	}

	/** Map containing all HTML texts indexed by their index. */
	Map _mapText = new HashMap();
	
	/** Current index for registering new HTMl objects. */
	long _iHTMLIndex = 0;
	
	/** Constructor. */
	private StepUnitHTMLManager() {
	}
	
	/** Associates specified HTMl text and returns the index 
	 *  it is register with.
	 * 
	 * @param sText
	 * @return The index of the registered text. 
	 */
	public synchronized String registerHTMLText(String sText) {
		// Indexes are decimal strings counted from zero: "0", "1", "2". Entries are never removed,
		// so the map grows with every registration.
		String sIndex = new Long(_iHTMLIndex++).toString();
		
		_mapText.put(sIndex,sText);
		
		return sIndex;
	}
	
	public synchronized String getRegisteredHTMLTextAux(String sIndex) throws BelroRiaException {
		
		String sText = (String) _mapText.get(sIndex);
		// Thrown for any index that was never registered.
		if (sText == null) {
			throw new BelroRiaException("Registered HTML text (" + sIndex + ") not found");
		}
		
		return sText;
	}
}

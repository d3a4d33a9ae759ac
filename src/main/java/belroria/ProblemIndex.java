/*
 * Holds one lazily created shared instance, reached through getInstance, whose mapSolutionGUID
 * returns null for every GUID and never throws.
 */
package belroria;

/**
 * ProblemIndex - map solution guid to problem id.
 *
 */
public class ProblemIndex {
    	
	static ProblemIndex __instance;
	
	public static ProblemIndex getInstance() {
		if(__instance == null) {
			__instance = new ProblemIndex();
		}
		return __instance;
	}
	
	private ProblemIndex() {
		
	}
	
	public ProblemID mapSolutionGUID(String sSolutionGUID) throws BelroRiaExceptionSolutionNotFound {
		
		return null;
	}	
		
}

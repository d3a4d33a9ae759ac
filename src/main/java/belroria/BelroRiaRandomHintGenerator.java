/*
 * Loads hint lines from etc/random_hints.txt under BelroRiaHome once, when the singleton is first
 * requested, and skips lines that begin with "#". getRandomHints renders hints in file order
 * through the hm_hint_random.html template and returns a map of StepUnitHTML objects.
 */
package belroria;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import sb.util.SbFile;
import sb.util.SbStringList;

public class BelroRiaRandomHintGenerator {
	private static BelroRiaRandomHintGenerator __instance;

	public static BelroRiaRandomHintGenerator getInstance() {
		if (__instance == null)
			__instance = new BelroRiaRandomHintGenerator();

		return __instance;
	}
	
	SbStringList _sblHints;
	
	private BelroRiaRandomHintGenerator() {
		try {
			String sHome = BelroRiaProperties.getInstance().getBelroRiaHome();
			String sFile = sHome + "/etc/random_hints.txt";
			SbStringList sbl = new SbFile(sFile).getFileContents();
			_sblHints = new SbStringList();
			while (sbl.isMore()) {
				if (!sbl.getCurrent().startsWith("#"))
					_sblHints.addElement(sbl.getCurrent());
				sbl.moveNext();
			}
		} catch (Exception e) {
			// If the file cannot be read, _sblHints stays null. getRandomHints then fails inside
			// its try block and returns an empty map.
			e.printStackTrace();
		}
	}

	/**
	 * Returns a map of 'emptyHint_<n>' to a StepUnitHTML holding
	 * the hint text processed through the random hint template.
	 * 
	 * @param iHowMany
	 * @return
	 */
	public Map getRandomHints(int iHowMany) {
		HashMap mapReturn = new HashMap();
		try {
			int iHint;
			Hashtable htRepl = new Hashtable();
			String sHint;
			String sIndex;
			HmTemplate templateEmptyStep = HmTemplateManager.getTemplate(null,"hm_hint_random.html");
			// Takes the first iHowMany hints in file order. With 5 hints and iHowMany 3, it builds
			// emptyHint_0 through emptyHint_2. With 2 hints, only two are built.
			for (iHint=0;iHint < _sblHints.getCount() && iHint < iHowMany; iHint++) {
				sHint = _sblHints.getElementAt(iHint);
				sIndex = "emptyHint_" + iHint;

				// The same table is reused, and each pass overwrites hinttext before the template
				// is processed.
				htRepl.put("hinttext",sHint);
				sHint = templateEmptyStep.getProcessedText(htRepl);

				StepUnitHTML emptyHint = new StepUnitHTML(sIndex,sHint);
				mapReturn.put(emptyHint.getIndex(),emptyHint);				
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		} 
		
		return mapReturn;
	}
	
}

package belroria;

import belroria.solution.Solution;

/** A StepUnit subclass that uses an index
 *  to access indexed HTML text.
 *
 *  @see StepUnitHTMLManager
 */
public class StepUnitIndexed extends StepUnit {
	
	/** The index of the HTML text for this unit. */
	String _sIndex;
	
	public StepUnitIndexed(Solution solution,String sHTML) {
		super(solution,sHTML);
		// Registers on construction, so each instance gets a new index even when the HTML is
		// identical.
		_sIndex = StepUnitHTMLManager.getInstance().registerHTMLText(sHTML);
	}
	
	public String getIndex() { return _sIndex; }
}

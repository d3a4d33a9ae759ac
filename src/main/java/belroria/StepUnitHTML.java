package belroria;

/** A small class that combines an index with an HTML
 *  and allows the retrieval of the HTML by escaping the
 *  actual html string.
 * 
 */
public class StepUnitHTML {
	
	String _sIndex;
	String _sHTML;
	
	/**
	 * Pairs an index with its HTML. The escaped form is computed on every call.
	 */
	public StepUnitHTML(String sIndex,String sHTML) {
		_sIndex = sIndex;
		_sHTML = sHTML;
	}
	
	public String getIndex() { return _sIndex; }
	
	public String getHTML() { return _sHTML; }

	public String getEscapedHTML() {
		return BelroRiaUtilities.getEscapedText(getHTML());
	}
	
}

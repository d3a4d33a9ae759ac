/*
 * Holds one advertisement's index key, HTML markup and size string, set once by the constructor
 * and read through getters.
 */
package belroria;

public class Advertisement {
	String _sIndex;
	String _sHTML;
	String _sSize;
	
	public Advertisement() {}
	public Advertisement(String sAdIndex, String sAdHTML, String sSize) {
		_sIndex = sAdIndex;
		_sHTML = sAdHTML;
		_sSize = sSize;
	}
	
	public String getSize() { return _sSize; }
	public String getHTML() { return _sHTML; }
	public String getIndex() { return _sIndex; }
}

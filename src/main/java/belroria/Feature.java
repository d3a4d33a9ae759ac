/*
 * Holds a book feature's name, its default description and optional display HTML; when no display
 * text is set, getDisplayTxt returns the name.
 */
package belroria;

/** Bean for book feature meta data
 * 
 *
 */
class Feature {
    String name;
    
    String defaultTxt;
    String displayTxt;
    
    public Feature(String n, String d) {
    	// The two-argument form leaves the display text null, so the name is what gets displayed.
    	this(n,d,null);
    }
    
    public Feature(String n, String d, String h) {
    	name = n;
    	defaultTxt = d;
    	displayTxt = h;
    }

	public String getDefaultTxt() {
		return defaultTxt;
	}

	public void setDefaultTxt(String defaultTxt) {
		this.defaultTxt = defaultTxt;
	}

	public String getDisplayTxt() {
		if(displayTxt != null) {
			return displayTxt;
		}
		return name;
	}

	public void setDisplayTxt(String displayTxt) {
		this.displayTxt = displayTxt;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

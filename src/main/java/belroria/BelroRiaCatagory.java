/*
 * Holds one category row whose label falls back to the name when null; it counts as available only
 * when its count is above zero, so 0 or -1 means unavailable.
 */
package belroria;

public class BelroRiaCatagory  {
    String _sName;
    String _sLabel;
    int _iLevel;
    int _iAvailable;
    
    public BelroRiaCatagory(String sName, String sLabel,int iAvailable) {
	_sName = sName;
	_iAvailable = iAvailable;
	
	if (sLabel == null) {
	    _sLabel = sName;
	} else {
	    _sLabel = sLabel;
	}
    }

    public String getName() {
	return _sName;
    }

    public String getLabel() {
	return _sLabel;
    }

    public boolean isAvailable() {
	if (_iAvailable > 0) { return true; } else { return false; }
    }

}

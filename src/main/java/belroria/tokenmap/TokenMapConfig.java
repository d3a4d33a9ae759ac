package belroria.tokenmap;

import java.util.ArrayList;
import java.util.List;

/**
 * TokenMapConfig is used to load the XML Mousover text
 * 
 * 
 */
public class TokenMapConfig {
	
	/**
	 * Holds TokenMapEntry objects in document order; getList returns this same list, not a copy.
	 */
	List _mouseOvers = new ArrayList();
	
	public TokenMapConfig() {
		//for digester.. no-arg constructors dammit
	}

	/** Used by digester */
	public void addToken(TokenMapEntry e) {
		_mouseOvers.add(e);
	}

	public int getCount() {
		return _mouseOvers.size();
	}
	
	public List getList() {
		return _mouseOvers;
	}

}

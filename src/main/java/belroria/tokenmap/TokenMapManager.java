/*
 * Loads token_map.xml from the BelroRia home directory once, at construction, and turns it into a
 * TokenMapConfig of TokenMapEntry objects with Digester. It then answers mouse-over lookups by
 * token name or by image with a linear, case-insensitive scan. Lookups return the entry's HTML
 * output, so an entry whose mouseover had a non-html type yields null. _gcMap is set only by the
 * constructor, which must succeed before any lookup.
 */
package belroria.tokenmap;

import belroria.BelroRiaProperties;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import sb.util.SbFile;

public class TokenMapManager {
	
	TokenMapConfig _gcMap;
	
	public TokenMapManager() throws Exception {
		readInMapFile();
	}
	
	/** Get the mouse over text for a metadata token
	 */
	public String getMouseOverTextForToken(String token) {	
		// The first match wins, so a duplicate name resolves to the earliest entry in the file; no
		// match returns null.
		Iterator it = _gcMap.getList().iterator();
		while(it.hasNext()) {
			TokenMapEntry entry = (TokenMapEntry)it.next();
			if(entry.getName().equalsIgnoreCase(token))
				return entry._html;
		}
		return null;
	}
	
	/** Get the mouse over text for an image
	 */
	public String getMouseOverTextForImage(String image) {	
		Iterator it = _gcMap.getList().iterator();
		while(it.hasNext()) {
			TokenMapEntry entry = (TokenMapEntry)it.next();
			// Entries without an image attribute are skipped.
			if(entry.getImage() != null && entry.getImage().equalsIgnoreCase(image))
				return entry._html;
		}
		return null;
	}	
	
	private void readInMapFile() throws Exception {
		String path =  BelroRiaProperties.getInstance().getBelroRiaHome();
		path = path + "/web/etc/token_map.xml";
		Logger.getLogger(getClass()).info("using mouse over token map '" + path + "'");
		String xml = new SbFile(path).getFileContents().toString("\n");
		_gcMap = parseXML(xml);
	}

	public int getMapCount() {
		return _gcMap.getCount();
	}

	private TokenMapConfig parseXML(String xml) throws SAXException, IOException {

		final String TOKEN_NODE = "token_map/token";
		final String MOUSEOVER_NODE = TOKEN_NODE + "/mouseover";

		// create an instance of Digester
		Digester d = new Digester();
		d.setValidating(false);

		// parent
		d.addObjectCreate("token_map", TokenMapConfig.class.getName());
		d.addSetProperties("token_map");

		// child
		d.addObjectCreate(TOKEN_NODE, TokenMapEntry.class.getName());
		d.addSetProperties(TOKEN_NODE);

		// Each mouseover element calls setMouseOver with its type attribute as the first argument
		// and its body text as the second; a missing type attribute passes null, which lands in
		// _html.
		d.addCallMethod(MOUSEOVER_NODE, "setMouseOver", 2);
		d.addCallParam(MOUSEOVER_NODE, 0, "type");
		d.addCallParam(MOUSEOVER_NODE, 1);
		
		// When a token element closes, its entry is handed to the enclosing TokenMapConfig through
		// addToken.
		d.addSetNext(TOKEN_NODE, "addToken");

		// Parse the input content
		StringReader src = new StringReader(xml);
		// The returned root is the object created for the token_map element.
		Object root = d.parse(src);

		TokenMapConfig tmc = null;
		root.getClass().getName();
		new TokenMapConfig();
		tmc = (TokenMapConfig) root;

		return tmc;
	}

}

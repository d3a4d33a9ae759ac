/*
 * Holds the display data for one token: its text, symbol, value, image file, CSS class and a
 * mouse-over text with its key, all public and set once by the constructor.
 */
package belroria.solution;

import belroria.BelroRiaUtilities;

public class BelroRiaToken {
	public String _sToken;
	public String _sSymbol;
	public String _sValue;
	public String _sGifFile;
	public String _mouseOver;
	public String _mouseOverKey;
	public String _cssClass;

	public BelroRiaToken(String key,
			String sToken,
			String sSymbol,
			String sValue,
			String sGifFile,
			String mouseOver,
			String cssClass) {
		_sToken = sToken;
		_sSymbol = sSymbol;
		_sValue = sValue;
		_sGifFile = sGifFile;
		_mouseOver = mouseOver;
		_mouseOverKey = key;
		_cssClass = cssClass;		
	}

	/**
	 * Escapes the stored mouse-over text on each call; the raw field stays as given.
	 */
	public String getMouseOver() {
		return BelroRiaUtilities.getEscapedText(_mouseOver);
	}
	
	public String getMouseOverKey() {
		return _mouseOverKey;
	}
}

/*
 * Holds one token map entry built by Digester: a name, an optional image and mouse-over output,
 * which is stored as HTML or plain text.
 */
package belroria.tokenmap;

public class TokenMapEntry {

	String _token;	
	String _image;
	String _text;
	String _html;

	public TokenMapEntry() {
		// for digester : no arg constructors as usual
	}

	public String getImage() {
		return _image;
	}

	public void setImage(String _image) {
		this._image = _image;
	}

	public String getName() {
		return _token;
	}

	public void setName(String _token) {
		this._token = _token;
	}

	/**
	 * A null type or "html" stores the output in _html; any other type, such as "text", stores it
	 * in _text.
	 */
	public void setMouseOver(String type, String output) {
		if(type != null && !type.equals("html"))
			_text = output;
		else
			_html = output;
	}
	
	public void setMouseOver(String output) {
		_text = output;
	}
	
}

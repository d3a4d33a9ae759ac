/*
 * Makes HTMLEditorKit's protected getParser public, so other classes can obtain its HTML parser.
 */
package belroria.util.linkcheck;

import javax.swing.text.html.HTMLEditorKit;

public class HTMLParse extends HTMLEditorKit {
	public Parser getParser() {
		return super.getParser();
	}
}

/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** An SbXMLDocument over a JDK DOM document, plus static DOM helpers. */
public class SbXMLDocumentBase implements SbXMLDocument {
	private final Document _doc;

	public SbXMLDocumentBase(Document doc) {
		_doc = doc;
	}

	public NodeList getElements(String sTagName) {
		return _doc.getElementsByTagName(sTagName);
	}

	/**
	 * The text of the element's own text and CDATA children (not that of child elements),
	 * concatenated and trimmed; "" for null.
	 */
	public static String getElementText(Element element) {
		if (element == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				sb.append(n.getNodeValue());
		}
		return sb.toString().trim();
	}
}

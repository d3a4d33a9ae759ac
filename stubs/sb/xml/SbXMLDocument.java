/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.xml;

import org.w3c.dom.NodeList;

/** A parsed XML document. */
public interface SbXMLDocument {
	/** All elements of that tag name in document order. */
	NodeList getElements(String sTagName);
}

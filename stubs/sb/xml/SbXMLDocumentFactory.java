/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import sb.util.SbException;

/** Parses XML text with the JDK's DOM parser. */
public class SbXMLDocumentFactory {
	private SbXMLDocumentFactory() {
	}

	/** The document parsed from the text (not namespace-aware, no external DTDs fetched). */
	public static SbXMLDocument create(String sXml) throws SbException {
		if (sXml == null)
			throw new SbException("No XML given");
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(false);
			f.setValidating(false);
			try {
				f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
				// feature not supported by this parser
			}
			DocumentBuilder builder = f.newDocumentBuilder();
			return new SbXMLDocumentBase(builder.parse(new InputSource(new StringReader(sXml))));
		} catch (Exception e) {
			throw new SbException(e, "Error parsing XML");
		}
	}
}

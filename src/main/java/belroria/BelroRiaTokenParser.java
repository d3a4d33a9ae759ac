/*
 * Parses a string as XML with a SAX parser, passing this object as the parser's SAX1 handler. The
 * fields keep the element and attribute names last recorded by the handler methods, so a failed
 * parse can report where it stopped. doParse resets those fields, turns off external entity
 * resolution on the shared factory and then parses. Any exception is logged and rethrown as a
 * BelroRiaException that carries those names. escape is a separate helper that writes control
 * characters and backslashes as backslash escape sequences.
 */
package belroria;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.HandlerBase;

import sb.logger.SbLogger;

public class BelroRiaTokenParser extends HandlerBase {
  boolean _bIgnoreSpace = true;
  private String currElement = "";
  private String attribName = "";
  private String attribValue = "";

  SAXParserFactory _factory = SAXParserFactory.newInstance();

  private void clearCache() {
    currElement = "";
    attribName = "";
    attribValue = "";
  }

  public void printResults() {
  }

  public void attribute(String sName, String sValue, boolean bSpecified) {
    attribName = sName;
    attribValue = sValue;
  }

  public void startElement(String sName) {
    currElement = sName;
  }

  @Override
  public void endElement(String sName) {
    currElement = "";
    attribName = "";
    attribValue = "";
  }

  public void charData(char[] chars, int iStart, int iLength) {
    new String(chars, iStart, iLength);
  }

  public void displayText(String sValue) {
    System.out.println(sValue);
  }

  /** Escapes and writes the attribute text. */
  String escape(char ach[], int length) {
    // Reads only the first length characters of ach, so length must not exceed ach.length. A tab
    // becomes the two characters backslash and t, a single backslash becomes two backslashes, and
    // every other character is copied unchanged.
    StringBuffer nsbuf = new StringBuffer();
    for (int i = 0; i < length; i++) {
      switch (ach[i]) {
      case '\n':
        nsbuf.append("\\n");
        break;
      case '\r':
        nsbuf.append("\\r");
        break;
      case '\t':
        nsbuf.append("\\t");
        break;
      case '\f':
        nsbuf.append("\\f");
        break;
      case '\\':
        nsbuf.append("\\\\");
        break;
      default:
        nsbuf.append(ach[i]);
        break;
      }
    }
    return nsbuf.toString();
  }

  private void doParse(String sString) throws BelroRiaException {
    // Reset before each parse so that an error message names only state recorded during this
    // parse.
    clearCache();
    try {
      // do not resolve external entities
      _factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      _factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // The features are set on the shared factory before newSAXParser, because the parser takes
      // the factory's settings when it is created.
      SAXParser saxParser = _factory.newSAXParser();
      saxParser.parse(new org.xml.sax.InputSource(new java.io.StringReader(sString)), this);

    } catch (Exception oE) {
      SbLogger.postMessage("Error while parsing html token", "error", oE);

      // The names are read at the moment of failure; endElement blanks them, so they stay empty
      // when the last recorded element had already closed.
      throw new BelroRiaException(oE, "There was a problem parsing XML to record set.  "
          + "Current Element: " + currElement + ", Current " + "Attribute: " + attribName);
    }
  }

  public static void main(String args[]) {
    try {
      BelroRiaTokenParser p = new BelroRiaTokenParser();
      p.doParse("<belroria:token=compositionSign/>");

    } catch (Exception x) {
      x.printStackTrace();
    }
  }
}

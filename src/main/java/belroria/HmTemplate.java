package belroria;

import java.util.Hashtable;

import sb.util.SbException;
import sb.util.SbUtilities;

/** Simple Template class that is able to process text using a Hashtable of replacement values
 * 
 *
 */
public class HmTemplate  {
    String _sRawText;

    public HmTemplate (String sFileName) throws SbException {
	_sRawText = SbUtilities.replaceSubString(SbUtilities.getResource(sFileName),"\n"," ");
    }

    public String getProcessedText(Hashtable htReplacements) {
	if (htReplacements == null || htReplacements.size() == 0) {
	    return _sRawText;
	} else {
	    return SbUtilities.replaceTokens(_sRawText,htReplacements);
	}
    }

}

/*
 * Loads a list of forbidden words from a text file under the application home and checks user text
 * against it. A single shared instance reads the file once, when it is built. A flush hook clears
 * that instance, so the next getInstance call rereads the file. verifyText normalises the text and
 * passes it to verifyTextAux, which returns false on the first exact match.
 */
package belroria.collab.curse;

import belroria.BelroRiaProperties;
import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.util.SbFile;
import sb.util.SbStringList;

public class ProfanityManager {
	
    private static ProfanityManager __instance;

	public static ProfanityManager getInstance() {
		if(__instance == null) {
			__instance = new ProfanityManager();
		}
		return __instance;
	}
			
	Logger _logger = LoggerFactory.getLogger(ProfanityManager.class);

	
	/**
	 * Field initializers for _logger and _words run before this body, so readInWords can already
	 * fill the list.
	 */
	public ProfanityManager() {
		readInWords();
	}
	
	List<String> _words = new ArrayList<String>();
	
	static {
		BelroriaFlusher.getInstance().addFlushable(new Flushable() {
			public void flush() {
				__instance = null;
			}			
		});
	}
	
	private void readInWords() {
		try {
			final String path = BelroRiaProperties.getInstance().getBelroRiaHome() + "/src/java/belroria/collab/curse/curse_words.txt";
			SbStringList sbl = new SbFile(new File(path)).getFileContents();
			_words.clear();
			while(sbl.isMore()) {
				_words.add(sbl.getNext());
			}
		}
		catch(Exception e) {
			_logger.info("Could not read in curse words file", e);
		}
	}
	
	/**
	 * Punctuation is stripped first, so "b.a.d" is checked as "bad".
	 */
	public boolean verifyText(String text) {
		text = URLDecoder.decode(text);
		text = text.trim().toLowerCase();
		text = text.replaceAll("\\p{Punct}","");
		if(verifyTextAux(text)) {
			// The second pass joins all words into one token, so "b ad" is caught as "bad". It
			// runs only when the word-by-word pass found nothing.
			text = text.replaceAll("\\s", "");
			return verifyTextAux(text);
		}
		return false;
	}
	
	public boolean verifyTextAux(String text) {
		
		String[] tokens = text.split("\\s");
		try {
			for(String cw: _words) {
				for(int t=0; t<tokens.length; t++) {
					String checkWord = tokens[t];
					// Matching is exact, and the input was lowercased, so only lowercase entries
					// in the file can match.
					if(cw.equals(checkWord)) {
						_logger.info("profanity matched: [" + cw + "]");
						return false;
					}	
				}
			}
			return true;
		}
		catch(Throwable e) {
			throw e;
		}
	}	
}

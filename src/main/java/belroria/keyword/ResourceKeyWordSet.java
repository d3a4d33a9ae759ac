/*
 * Holds a comma-separated keyword line and the sequences split from it; each setKeyWordText call
 * replaces the list.
 */
package belroria.keyword;

import java.util.ArrayList;
import java.util.List;

public class ResourceKeyWordSet {
	String keyWordText;
	
	List<KeyWordSequence> keyWordSeqs = new ArrayList<KeyWordSequence>();

	public List<KeyWordSequence> getKeyWordSequences() {
		return keyWordSeqs;
	}
	
	public String getKeyWordsText() {
		return keyWordText;
	}
	
	public void setKeyWordText(String keyWordText) {
		this.keyWordText = keyWordText;
		
		// break up the line
		keyWordSeqs.clear();

		// Pieces that are empty after trimming are dropped, so "a,,b" yields two sequences.
		for(String s: keyWordText.split(",")) {
			KeyWordSequence kw = new KeyWordSequence(s);
			if(kw.sequence.length() > 0) {
				keyWordSeqs.add(kw);
			} else {
				System.out.println("Empty keyword sequence");
			}
		}
	}
	
	public String toString() {
		return keyWordText;
	}
}

/*
 * Wraps one trimmed keyword string compiled as a regular expression and reports whether it occurs
 * anywhere in a text.
 */
package belroria.keyword;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A single keyword pattern matched against solution text
 */
public class KeyWordSequence  {
	
	String sequence;
	
	Pattern pattern;

	public KeyWordSequence(String sequence) {
		this.sequence = sequence.trim();
		// The keyword is regex syntax, so characters such as . or ( act as operators; DOTALL lets
		// . match across line breaks.
		this.pattern = Pattern.compile(this.sequence,Pattern.DOTALL);
	}
	
	public boolean containsKeyWord(String text) {
		Matcher matcher = this.pattern.matcher(text);
		boolean found = matcher.find();		
		
		return found;
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof String) {
			return sequence.equals(obj);
		}
		return super.equals(obj);
	}
	
	public String toString() {
		return sequence;
	}
}

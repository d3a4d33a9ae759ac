/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/** Properties that can also be loaded from text in .properties format. */
public class SbProperties extends Properties {

	public SbProperties() {
	}

	/** Adds the properties of the text (.properties format); null adds nothing. */
	public void load(String sText) throws IOException {
		if (sText != null)
			load(new StringReader(sText));
	}
}

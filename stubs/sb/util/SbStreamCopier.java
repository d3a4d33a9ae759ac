/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a stream into another. */
public class SbStreamCopier {
	private SbStreamCopier() {
	}

	/** Copies everything from is to os (neither is closed, os is flushed); returns the byte count. */
	public static long copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[8192];
		long lTotal = 0;
		int n;
		while ((n = is.read(buf)) > 0) {
			os.write(buf, 0, n);
			lTotal += n;
		}
		os.flush();
		return lTotal;
	}
}

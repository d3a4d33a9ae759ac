/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;

/**
 * A text file (UTF-8) read as a list of lines and written from a string or a list of lines, plus
 * static file helpers.
 */
public class SbFile {
	private static final String CHARSET = "UTF-8";

	private final File _file;
	private SbStringList _sblContents;
	private String _sContents;

	public SbFile(String sFileName) {
		this(new File(sFileName));
	}

	public SbFile(File file) {
		_file = file;
	}

	/** The file this object reads and writes. */
	public File getOutputFile() {
		return _file;
	}

	/** The lines of the file, read on first use (or the lines last set). */
	public SbStringList getFileContents() throws SbException {
		if (_sblContents == null && _sContents != null)
			return new SbStringList(_sContents, "\n");
		if (_sblContents == null)
			readFileIn();
		return _sblContents;
	}

	/** Reads the file again and returns its lines (without line terminators). */
	public SbStringList readFileIn() throws SbException {
		SbStringList sbl = new SbStringList();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(_file), CHARSET));
			String sLine;
			while ((sLine = in.readLine()) != null)
				sbl.addElement(sLine);
		} catch (IOException e) {
			throw new SbException(e, "Error reading file: " + _file);
		} finally {
			close(in);
		}
		_sblContents = sbl;
		_sContents = null;
		return sbl;
	}

	/** Sets the text that writeFileOut() writes as is. */
	public void setFileContents(String sContents) {
		_sContents = sContents;
		_sblContents = null;
	}

	/** Sets the lines that writeFileOut() writes (the list itself is kept, not copied). */
	public void setFileContents(SbStringList sblContents) {
		_sblContents = sblContents;
		_sContents = null;
	}

	/**
	 * Writes the contents set (a string as is, a list as lines each ending with a newline),
	 * creating missing parent directories.
	 */
	public void writeFileOut() throws SbException {
		File parent = _file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(_file), CHARSET);
			if (_sContents != null) {
				out.write(_sContents);
			} else if (_sblContents != null) {
				for (int i = 0; i < _sblContents.getCount(); i++) {
					out.write(String.valueOf(_sblContents.getElementAt(i)));
					out.write("\n");
				}
			}
			out.flush();
		} catch (IOException e) {
			throw new SbException(e, "Error writing file: " + _file);
		} finally {
			close(out);
		}
	}

	// ---- static helpers ----

	/** Deletes everything inside the directory (recursively) but not the directory itself. */
	public static void deleteChildren(File dir) {
		if (dir == null)
			return;
		File[] kids = dir.listFiles();
		if (kids == null)
			return;
		for (int i = 0; i < kids.length; i++) {
			if (kids[i].isDirectory())
				deleteChildren(kids[i]);
			kids[i].delete();
		}
	}

	/** Copies the file sFrom to sTo (overwriting, creating missing parent directories). */
	public static void copyFile(String sFrom, String sTo) throws SbException {
		copyFileNIO(new File(sFrom), new File(sTo));
	}

	/** Copies the file from to to with a file channel (overwriting, creating missing parent directories). */
	public static void copyFileNIO(File from, File to) throws SbException {
		File parent = to.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			FileChannel cin = in.getChannel();
			FileChannel cout = out.getChannel();
			long lSize = cin.size();
			long lPos = 0;
			while (lPos < lSize)
				lPos += cin.transferTo(lPos, lSize - lPos, cout);
		} catch (IOException e) {
			throw new SbException(e, "Error copying '" + from + "' to '" + to + "'");
		} finally {
			close(in);
			close(out);
		}
	}

	/** All the bytes of the file. */
	public static byte[] getFileBytes(String sFileName) throws SbException {
		try {
			return SbUtilities.readAll(new FileInputStream(sFileName));
		} catch (IOException e) {
			throw new SbException(e, "Error reading file: " + sFileName);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null)
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
	}
}

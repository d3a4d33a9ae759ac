/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/** Static helpers: command-line options, tokens, conversions, resources and HTTP fetches. */
public class SbUtilities {
	private static final Map<String, String> __options = new HashMap<String, String>();
	private static final Random __random = new Random();
	private static Class __imageClassLoader = SbUtilities.class;
	private static boolean __bStandAlone = false;

	/** Date formats tried, in order, when a string is read as a date. */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "EEE MMM dd HH:mm:ss zzz yyyy" };

	private SbUtilities() {
	}

	// ---- options ----

	/**
	 * Records the arguments of the form {@code -name=value} (a bare {@code -name} gets the value
	 * "true"). Names are kept without their leading dashes.
	 */
	public static void addOptions(String[] args) {
		if (args == null)
			return;
		synchronized (__options) {
			for (int i = 0; i < args.length; i++) {
				String s = args[i];
				if (s == null || !s.startsWith("-"))
					continue;
				int iEq = s.indexOf('=');
				String sKey = iEq < 0 ? s : s.substring(0, iEq);
				String sValue = iEq < 0 ? "true" : s.substring(iEq + 1);
				__options.put(optionKey(sKey), sValue);
			}
		}
	}

	/** The value of the option (with or without leading dash), or null. */
	public static String getOption(String sKey) {
		return getOption(null, sKey);
	}

	/** The value of the option (with or without leading dash), or sDefault when not given. */
	public static String getOption(String sDefault, String sKey) {
		synchronized (__options) {
			String s = __options.get(optionKey(sKey));
			return s == null ? sDefault : s;
		}
	}

	private static String optionKey(String sKey) {
		String s = sKey == null ? "" : sKey;
		while (s.startsWith("-"))
			s = s.substring(1);
		return s;
	}

	/** Records that the program runs outside a server (stand-alone); nothing here depends on it yet. */
	public static void isStandAlone(boolean b) {
		__bStandAlone = b;
	}

	// ---- strings ----

	/**
	 * The 1-based iIndex-th token of s split at each occurrence of the literal sDelim (empty
	 * tokens count); "" when s is null or has fewer tokens.
	 */
	public static String getToken(String s, int iIndex, String sDelim) {
		if (s == null || iIndex < 1)
			return "";
		if (sDelim == null || sDelim.length() == 0)
			return iIndex == 1 ? s : "";
		int iStart = 0;
		for (int i = 1; i < iIndex; i++) {
			int iPos = s.indexOf(sDelim, iStart);
			if (iPos < 0)
				return "";
			iStart = iPos + sDelim.length();
		}
		int iEnd = s.indexOf(sDelim, iStart);
		return iEnd < 0 ? s.substring(iStart) : s.substring(iStart, iEnd);
	}

	/** s with every occurrence of sFind replaced by sReplace (null s gives null). */
	public static String replaceSubString(String s, String sFind, String sReplace) {
		if (s == null || sFind == null || sFind.length() == 0)
			return s;
		return s.replace(sFind, sReplace == null ? "" : sReplace);
	}

	/** Replaces each {@code $$KEY$$} in s by the map's value for KEY; unknown tokens stay. */
	public static String replaceTokens(String s, Map map) {
		if (s == null || map == null)
			return s;
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getKey() == null)
				continue;
			String sValue = e.getValue() == null ? "" : e.getValue().toString();
			s = s.replace("$$" + e.getKey() + "$$", sValue);
		}
		return s;
	}

	/** sDefault when s is null or empty, else s. */
	public static String ifNullOrEmpty(String sDefault, String s) {
		return s == null || s.length() == 0 ? sDefault : s;
	}

	/**
	 * s made safe as a URL path part: blanks become '_', characters other than letters, digits
	 * and {@code - _ . : ~ /} are dropped.
	 */
	public static String getValidUrl(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c))
				sb.append('_');
			else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "-_.:~/".indexOf(c) >= 0)
				sb.append(c);
		}
		return sb.toString();
	}

	// ---- conversions ----

	/** The int value of a number, boolean or numeric text; 0 for null or anything unreadable. */
	public static int getInt(Object o) {
		if (o == null)
			return 0;
		if (o instanceof Number)
			return ((Number) o).intValue();
		if (o instanceof Boolean)
			return ((Boolean) o).booleanValue() ? 1 : 0;
		return getInt(o.toString());
	}

	/** The int value of the trimmed text (a decimal is truncated); 0 for null or unreadable text. */
	public static int getInt(String s) {
		if (s == null)
			return 0;
		s = s.trim();
		if (s.length() == 0)
			return 0;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException ee) {
				return 0;
			}
		}
	}

	/** The double value of the trimmed text; 0 for null or unreadable text. */
	public static double getDouble(Object o) {
		if (o == null)
			return 0;
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		try {
			return Double.parseDouble(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** True for Boolean.TRUE, a non-zero number, or text "true", "yes", "y", "on" or "1" (any case). */
	public static boolean getBoolean(Object o) {
		if (o == null)
			return false;
		if (o instanceof Boolean)
			return ((Boolean) o).booleanValue();
		if (o instanceof Number)
			return ((Number) o).doubleValue() != 0;
		return getBoolean(o.toString());
	}

	public static boolean getBoolean(String s) {
		if (s == null)
			return false;
		s = s.trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y")
				|| s.equalsIgnoreCase("on") || s.equals("1");
	}

	/**
	 * A date from a Date (incl. java.sql types, copied to java.util.Date), a number of
	 * milliseconds, or text in one of the common formats (yyyy-MM-dd[ HH:mm:ss], MM/dd/yyyy,
	 * Date.toString()); null when none applies.
	 */
	public static Date getDate(Object o) {
		if (o == null)
			return null;
		if (o instanceof Date)
			return new Date(((Date) o).getTime());
		if (o instanceof Number)
			return new Date(((Number) o).longValue());
		String s = o.toString().trim();
		for (int i = 0; i < DATE_FORMATS.length; i++) {
			try {
				SimpleDateFormat df = new SimpleDateFormat(DATE_FORMATS[i], java.util.Locale.US);
				df.setLenient(false);
				return df.parse(s);
			} catch (ParseException e) {
				// try the next format
			}
		}
		return null;
	}

	/** The text of a value: a date as yyyy-MM-dd HH:mm:ss, null as "", anything else by toString(). */
	public static String getStringValue(Object o) {
		if (o == null)
			return "";
		if (o instanceof Date)
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) o);
		return o.toString();
	}

	/** The first run of digits in s as an int (e.g. "12.1a" gives 12); 0 when there is none. */
	public static int getNumberFromString(String s) {
		if (s == null)
			return 0;
		int i = 0;
		int n = s.length();
		while (i < n && !Character.isDigit(s.charAt(i)))
			i++;
		long l = 0;
		while (i < n && Character.isDigit(s.charAt(i)) && l <= Integer.MAX_VALUE) {
			l = l * 10 + Character.digit(s.charAt(i), 10);
			i++;
		}
		return (int) Math.min(l, Integer.MAX_VALUE);
	}

	/** A random int from 0 (inclusive) to iMax (exclusive); 0 when iMax is not positive. */
	public static int getRandomNumber(int iMax) {
		if (iMax <= 0)
			return 0;
		synchronized (__random) {
			return __random.nextInt(iMax);
		}
	}

	// ---- resources ----

	/** Sets the class through which getResource(String) loads resources. */
	public static void setImageClassLoader(Class cls) {
		if (cls != null)
			__imageClassLoader = cls;
	}

	public static Class getImageClassLoader() {
		return __imageClassLoader;
	}

	/** The text (UTF-8) of a class-path resource, looked up through the class set by setImageClassLoader. */
	public static String getResource(String sPath) throws SbException {
		return getResource(sPath, __imageClassLoader);
	}

	/**
	 * The text (UTF-8) of a class-path resource: sPath relative to cls's package, else from the
	 * class-path root (through cls's class loader, then the thread's context class loader).
	 */
	public static String getResource(String sPath, Class cls) throws SbException {
		if (sPath == null)
			throw new SbException("No resource name given");
		if (cls == null)
			cls = __imageClassLoader;
		InputStream is = cls.getResourceAsStream(sPath);
		String sAbs = sPath.startsWith("/") ? sPath.substring(1) : sPath;
		if (is == null && cls.getClassLoader() != null)
			is = cls.getClassLoader().getResourceAsStream(sAbs);
		if (is == null && Thread.currentThread().getContextClassLoader() != null)
			is = Thread.currentThread().getContextClassLoader().getResourceAsStream(sAbs);
		if (is == null)
			throw new SbException("Resource not found: " + sPath);
		try {
			return new String(readAll(is), "UTF-8");
		} catch (IOException e) {
			throw new SbException(e, "Error reading resource: " + sPath);
		}
	}

	/** getResource(String, Class) of sName inside the directory sDir (none when empty). */
	public static String getResource(String sName, String sDir, Class cls) throws SbException {
		String sPath = sName;
		if (sDir != null && sDir.length() > 0)
			sPath = sDir.endsWith("/") ? sDir + sName : sDir + "/" + sName;
		return getResource(sPath, cls);
	}

	/** The body of the page at the URL, fetched with an HTTP GET (following redirects). */
	public static String getResourceFromWebServer(String sUrl) throws SbException {
		try {
			return getResourceFromWebServer(new URL(sUrl));
		} catch (java.net.MalformedURLException e) {
			throw new SbException(e, "Bad URL: " + sUrl);
		}
	}

	/** The body of the page at the URL, fetched with an HTTP GET (following redirects). */
	public static String getResourceFromWebServer(URL url) throws SbException {
		InputStream is = null;
		try {
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(300000);
			String sCharset = "UTF-8";
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) conn;
				http.setInstanceFollowRedirects(true);
				int iCode = http.getResponseCode();
				if (iCode >= 400)
					throw new SbException("HTTP " + iCode + " from " + url);
			}
			String sType = conn.getContentType();
			if (sType != null) {
				int i = sType.toLowerCase().indexOf("charset=");
				if (i >= 0)
					sCharset = sType.substring(i + 8).replace("\"", "").split(";")[0].trim();
			}
			is = conn.getInputStream();
			return new String(readAll(is), sCharset);
		} catch (IOException e) {
			throw new SbException(e, "Error reading from " + url);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					// ignore
				}
		}
	}

	static byte[] readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			SbStreamCopier.copy(is, os);
			return os.toByteArray();
		} finally {
			is.close();
		}
	}
}

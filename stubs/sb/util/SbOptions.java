/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The framework's options: its home directory (system property {@code sbhome}, else
 * {@code user.home}) and its settings, read from {@code <sbHome>/sb.properties}, else the
 * class-path resource {@code /sb.properties}, else empty; JVM system properties whose key starts
 * with {@code datasource.} or {@code mail.} override the file's values.
 */
public class SbOptions {
	private static SbOptions __instance;

	private String _sSbHome;
	private Properties _settings;

	private SbOptions(String sSbHome) {
		_sSbHome = sSbHome;
	}

	/** The current options, created with the default home when there are none yet. */
	public static synchronized SbOptions getInstance() {
		if (__instance == null)
			__instance = new SbOptions(null);
		return __instance;
	}

	/** Replaces the current options by new ones with the default home (settings are read again). */
	public static synchronized SbOptions getNewInstance() {
		return getNewInstance(null);
	}

	/** Replaces the current options by new ones with the given home (null: the default). */
	public static synchronized SbOptions getNewInstance(String sSbHome) {
		__instance = new SbOptions(sSbHome == null || sSbHome.length() == 0 ? null : sSbHome);
		return __instance;
	}

	/** Records command-line options {@code -name=value} (see SbUtilities.addOptions); {@code -sbhome} sets the home. */
	public synchronized void setOptions(String[] args) {
		SbUtilities.addOptions(args);
		if (args == null)
			return;
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null && args[i].startsWith("-sbhome=")) {
				_sSbHome = args[i].substring("-sbhome=".length());
				_settings = null;
			}
		}
	}

	/** The home directory: the one given, else the system property sbhome, else user.home. */
	public synchronized String getSbHome() {
		if (_sSbHome != null)
			return _sSbHome;
		String s = System.getProperty("sbhome");
		return s != null && s.length() > 0 ? s : System.getProperty("user.home");
	}

	/** The framework's settings (read once per instance; see the class comment). */
	public synchronized Properties getSettings() {
		if (_settings == null)
			_settings = readSettings();
		return _settings;
	}

	private Properties readSettings() {
		Properties props = new Properties();
		InputStream is = null;
		try {
			File file = new File(getSbHome(), "sb.properties");
			if (file.isFile())
				is = new FileInputStream(file);
			else
				is = SbOptions.class.getResourceAsStream("/sb.properties");
			if (is != null)
				props.load(is);
		} catch (IOException e) {
			System.err.println("SbOptions: could not read sb.properties: " + e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					// ignore
				}
		}
		Properties sys = System.getProperties();
		for (String sKey : sys.stringPropertyNames()) {
			if (sKey.startsWith("datasource.") || sKey.startsWith("mail."))
				props.setProperty(sKey, sys.getProperty(sKey));
		}
		return props;
	}
}

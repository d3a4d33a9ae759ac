/*
 * Process-wide configuration holder. The constructor reads BelroRia2.properties from the user's
 * home directory and then configures log4j under the web base directory. Each getter reads one key
 * and falls back to a default. Several defaults are built from BelroRiaHome or BelroRiaWebBase,
 * and BelroRiaWebBase itself defaults to BelroRiaHome. getNewInstance always replaces the shared
 * instance, while getInstance creates one only when none exists.
 */
package belroria;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.logger.SbLogger;
import sb.util.SbException;
import sb.util.SbFile;
import sb.util.SbMessage;
import sb.util.SbOptions;
import sb.util.SbProperties;
import sb.util.SbUtilities;

/**
 * Customized for the belroria Properties.
 * 
 * Properties are read from System.getProperty('user.home') + '/BelroRia2.properties'.
 */

public class BelroRiaProperties {

	private static BelroRiaProperties __instance;

	SbProperties _properties;
	String _sPropertyFile;

	/**
	 * Loads the user-home file first and then the given file, and replaces any existing shared
	 * instance.
	 */
	public static synchronized BelroRiaProperties getNewInstance(String sPropFile) throws BelroRiaException {
		try {
			__instance = new BelroRiaProperties(sPropFile);
			return __instance;
		} catch (SbException se) {
			throw new BelroRiaException(se, se.getAllMessages().toString());
		}
	}

	public static synchronized BelroRiaProperties getNewInstance() throws BelroRiaException {
		try {
			__instance = new BelroRiaProperties();
			return __instance;
		} catch (SbException se) {
			throw new BelroRiaException(se, se.getAllMessages().toString());
		}
	}

	/**
	 * If creation fails, the error is printed and the result is null, so a later call tries again.
	 */
	public static synchronized BelroRiaProperties getInstance() {
		if (__instance == null) {
			try {
				return getNewInstance();
			} catch (Exception e) {
				SbMessage.println(e, "Error getting belroria properties");
			}
		}
		return __instance;
	}

	/**
	 * Called through getNewInstance() and used internally.
	 */
	private BelroRiaProperties() throws BelroRiaException, SbException {
		SbUtilities.isStandAlone(true);

		SbUtilities.setImageClassLoader(this.getClass());

		_properties = new SbProperties();

		try {
			// Read before the log4j path is built below, so a BelroRiaWebBase set in this file
			// decides where log4j.properties is looked for. A missing file is only logged.
			String userProps = System.getProperty("user.home") + "/BelroRia2.properties";
			String sProperties = new SbFile(userProps).getFileContents().toString("\n");
			readProperties(sProperties);
			SbLogger.postMessage("Read user properties from '" + userProps + "'");
		} catch (Exception ee) {
			SbLogger.postMessage("Could not read user properties", "error", ee);
		}

		// With neither BelroRiaWebBase nor BelroRiaHome set, this is ".", giving
		// "./WEB-INF/classes/log4j.properties".
		String prefix = getBelroRiaWebBase();
		String file = "/WEB-INF/classes/log4j.properties";

		PropertyConfigurator.configure(prefix + file);

		Logger.getLogger(this.getClass()).info("Logging has been initialized");
	}

	private BelroRiaProperties(String sPropFile) throws BelroRiaException, SbException {
		this();
		_sPropertyFile = sPropFile;
		String sProps;
		try {
			sProps = new SbFile(sPropFile).getFileContents().toString("\n");
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error reading properties file '" + sPropFile + "'");
		}
		// Loaded into the same properties object that the constructor call above has already
		// filled from the user-home file.
		readProperties(sProps);
	}

	private void readProperties(String sProperties) throws BelroRiaException {
		try {
			this._properties.load(sProperties);
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error initializing properties");
		}
	}

	/**
	 * Return the properties file name used for this object or null if not
	 * available
	 * 
	 * @return
	 */
	public String getPropertyFileName() {
		return this._sPropertyFile;
	}

	/**
	 * returns the system property: velocity.template.dir
	 * 
	 * @return
	 */
	public String getVelocityTemplateDir() {
		return _properties.getProperty("velocity.template.dir", null);
	}

	public static String DEFAULT_TEMPLATE = "template_tutor4";

	public String getDefaultBelroriaTutorTemplate() {
		return _properties.getProperty("belroria.tutor.template", DEFAULT_TEMPLATE);
	}

	public String getDefaultTutorVelocityTemplate() {
		return _properties.getProperty("velocity.tutor.template",
				"src/java/belroria/resources/velocity/tutor4.vm");
	}

    public String getTextIndexDirectory() {
        // With BelroRiaHome unset, this defaults to "./indexes".
        return _properties.getProperty("textindex.directory",
                getBelroRiaHome() + "/indexes");
    }
    
	public String getSoulutionImageURI() {
		return _properties.getProperty("SolutionImageURI", "./");
	}

	public String getBookIndexDir() {
		return _properties.getProperty("BookIndexDir", this.getBelroRiaWebBase()
				+ "/bookindexes");
	}
        
	public String getStaticDir() {
		return _properties.getProperty("StaticDir",
				"/help");
	}
        
	public String getStaticSolutionsDir() {
		return _properties.getProperty("StaticSolutionsDir",
				"/help/solutions");
	}
	
	public String getSoulutionImageDir() {
		// Joins the two values with no separator, so the solutions directory must start with "/".
		// For example, web base "/srv/web" gives "/srv/web/help/solutions".
		return getBelroRiaWebBase() + getStaticSolutionsDir();
	}

	public String getStaticBookIndexesDir() {
		return _properties.getProperty("StaticBookIndexesDir",
				"/help/bookindexes");
	}
        
	public String getStaticMembersDir() {
		return _properties.getProperty("StaticMembersDir",
				"/help/member");
	}        
        
        public String getStaticVideosDir() {
		return _properties.getProperty("StaticVideosDir",
				"/help/videos");
	}        
        
	public String getStaticBookIndexesNonJsDir() {
		return _properties.getProperty("StaticBookIndexesNonJsDir",
				"/help/bookindexes2");
	}
        
    public String getSpecialCharsDir() {
        return _properties.getProperty("images_special_chars",
                "/images/specialchars");
    }
	
	public String getStaticLibraryDir() {
		return _properties.getProperty("StaticLibraryDir",
				"/help/homework");
	}

	public String getStaticTestsDir() {
		// Reads the key "StaticBookTestsDir".
		return _properties.getProperty("StaticBookTestsDir",
				"/help/practice-tests");
	}

	public String getCollabResourceDir() {
		return _properties.getProperty("CollabResourceDir",
				"/help/collab/resource");
	}

	public String getDataSource() {
		return _properties.getProperty("DataSource", "MySQLBelroRia_Local");
	}

	/**
	 * Looks the configured name up in DataSourceManager on every call.
	 */
	public DataSource getDataSourceObject() throws SbException {
		return DataSourceManager.getInstance().getDataSource(getDataSource());
	}

	public String getINMHWebHome() {
		return _properties.getProperty("INMH.web.home", "/belroria_help");
	}

	public String getBelroRiaHome() {
		return _properties.getProperty("BelroRiaHome", ".");
	}

	public String getBelroRiaHomeURI() {
		return _properties.getProperty("BelroRiaHomeURI", "http://localhost:8080");
	}

	public String[] getProperties() {
		// propertyNames also includes keys from any default properties list, so those names appear
		// here too.
		Enumeration en = _properties.propertyNames();
		List<String> list = new ArrayList<String>();

		while (en.hasMoreElements())
			list.add((String) en.nextElement());

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Returns the underlying properties object
	 * 
	 * @return
	 */
	public Properties getPropertiesObject() {
		return _properties;
	}

	/**
	 * Prints one "name = value" line per key, in the enumeration order of the underlying table.
	 */
	public String toString() {
		String asNames[] = getProperties();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < asNames.length; i++)
			sb.append(asNames[i] + " = " + getProperty(asNames[i], "") + "\n");
		return sb.toString();
	}

	public String getProperty(String sProperty, String sDefault) {
		return _properties.getProperty(sProperty, sDefault);
	}

	/**
	 * Take a property that is a string that contains a number, and convert to
	 * an int
	 * 
	 * @param sProp
	 *            The property
	 * @param sDef
	 *            The default value
	 * @return Integer translation if property succesfully retrieved & translated
	 *         to int, else the default value
	 */
	public int getPropertyInt(String sProp, String sDef) {
		// The default is a string and goes through the same conversion as a stored value.
		return SbUtilities.getInt(getProperty(sProp, sDef));
	}

	public String getBelroRiaWebBase() {
		// Falls back to BelroRiaHome, so setting only BelroRiaHome moves both the home-based and
		// web-based defaults.
		return _properties.getProperty("BelroRiaWebBase", this.getBelroRiaHome());
	}

	/**
	 * The temp directory for storing temporary solutions
	 * 
	 * 
	 * @return
	 */
	public String getTempDirectory() {
		// With BelroRiaHome unset, this defaults to "./temp".
		return _properties.getProperty("BelroRiaTemp", getBelroRiaHome() + "/temp");
	}
        
	/**
	 * The SB home directory from SbOptions
	 * 
	 * @return
	 */
	public String getSbHome() {
		return SbOptions.getInstance().getSbHome();
	}

	/**
	 * The default problem statement shown in the tutor
	 */
	public String getDefaultBelroriaTutorProblemStatement() {
		return _properties
				.getProperty("tutor.problem_statment",
						"Look in your textbook for this problem statement.");
	}

}

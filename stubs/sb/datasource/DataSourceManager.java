/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.datasource;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import sb.logger.SbLogger;
import sb.util.SbException;
import sb.util.SbOptions;

/**
 * Hands out the named data sources defined in the framework settings
 * (`datasource.<name>.url/.user/.password/.driver`), one cached DataSource per name.
 */
public class DataSourceManager {
	private static DataSourceManager __instance;

	private final Map<String, DataSource> _sources = new HashMap<String, DataSource>();

	public static synchronized DataSourceManager getInstance() {
		if (__instance == null) {
			__instance = new DataSourceManager();
		}
		return __instance;
	}

	/** The data source of that name; SbException when the settings define no url for it. */
	public synchronized DataSource getDataSource(String sName) throws SbException {
		if (sName == null) {
			throw new SbException("No data source name given");
		}
		DataSource source = _sources.get(sName);
		if (source == null) {
			Properties settings = SbOptions.getInstance().getSettings();
			String sPrefix = "datasource." + sName + ".";
			String sUrl = settings.getProperty(sPrefix + "url");
			if (sUrl == null || sUrl.trim().length() == 0) {
				throw new SbException("Unknown data source: '" + sName + "' (no setting " + sPrefix + "url)");
			}
			DataSourceInfo info = new DataSourceInfo(sUrl.trim(), settings.getProperty(sPrefix + "user"),
					settings.getProperty(sPrefix + "password"), settings.getProperty(sPrefix + "driver"));
			source = new DataSource(sName, info);
			_sources.put(sName, source);
			SbLogger.postMessage("Data source '" + sName + "': " + info.getURL(), "datasource");
		}
		return source;
	}
}

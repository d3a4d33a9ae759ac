package belroria;

import org.apache.log4j.PropertyConfigurator;

import sb.logger.SbLogger;

public class BelroRiaLogger {

	private BelroRiaLogger() {
	}

	/**
	 * Posts a message to the logger
	 * 
	 * @param type
	 *            The message type
	 * @param msg
	 *            The message to write
	 * @param usr
	 *            The string to indicate the user
	 */
	public static void logMessage(String type, String msg, String usr) {
		SbLogger.postMessage(msg + " " + usr, type);
	}

	public static void logMessage(Throwable e, String msg) {
		SbLogger.postMessage(msg, "exeption", e);
	}

	public static void intializeLogger() throws Exception {
		String log4jprops = BelroRiaProperties.getInstance().getBelroRiaWebBase()
				+ "/WEB-INF/classes/log4j.properties";

		PropertyConfigurator.configure(log4jprops);
	}

}

/*
 * Renders Velocity templates loaded from files under the web base directory. A single shared
 * engine is configured once, and each processTemplate call merges a named template with a fresh
 * context built from the caller's map. close drops the engine and clears the shared instance, so
 * the next getInstance builds a new one.
 */
package belroria.util;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import sb.logger.SbLogger;

public class VelocityTemplateFilePathManager {
	private static VelocityTemplateFilePathManager __instance;

	VelocityEngine _velEngine;
	VelocityContext _velContext;

	/** Return instance. */
	static public VelocityTemplateFilePathManager getInstance() throws BelroRiaException {
		if (__instance == null) {
			__instance = new VelocityTemplateFilePathManager();
		}
		return __instance;
	}

	protected VelocityTemplateFilePathManager() throws BelroRiaException {
		try {
			_velEngine = new VelocityEngine();

			String velocityLoadDir = BelroRiaProperties.getInstance().getBelroRiaWebBase();
			SbLogger.postMessage("Using '" + velocityLoadDir + "' for velocity templates", "velocity");
			_velEngine.setProperty("file.resource.loader.class",
					"org.apache.velocity.runtime.resource.loader.FileResourceLoader");
			_velEngine.setProperty("file.resource.loader.path", velocityLoadDir);
			// Makes the foreach counter start at 0 rather than Velocity's default of 1.
			_velEngine.setProperty("directive.foreach.counter.initial.value", new Integer(0));
			_velEngine.init();
		} catch (Exception e) {
			throw new BelroRiaException(e, "Could not initialize velocity template reader");
		}
	}

	public void close() {
		try {
			_velEngine = null;
			// Clears the shared reference only when it points at this object, so closing a stale
			// object leaves the current instance in place.
			if (__instance == this) {
				__instance = null;
			}
		} catch (Exception e) {
			SbLogger.postMessage(e);
		}
	}

	/**
	 * Must not be called on this object after close, because the engine reference is then null.
	 * The template name is resolved relative to the loader path.
	 */
	public String processTemplate(String templateName, Map mapIn) throws Exception {
		// A new context per call keeps values from one merge out of the next.
		VelocityContext context = new VelocityContext(mapIn);
		Template template = _velEngine.getTemplate(templateName);
		StringWriter writer = new StringWriter();
		template.merge(context, writer);
		String templateString = writer.toString();
		return templateString;
	}
}

/*
 * Keeps one Velocity engine, created on first use, that finds templates by name on the class path
 * and renders them with a map of values. getInstance builds the engine under the class lock; the
 * constructor sets up the class-path loader and starts the engine; processTemplate then merges a
 * named template with a context built from the map and returns the text.
 */
package belroria.util;

import belroria.BelroRiaException;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Holds one Velocity engine that loads templates from the class path, such as
 * belroria/resources/velocity/book_hits_dwr.vm.
 */
public class VelocityTemplateClassPathManager {
	private static VelocityTemplateClassPathManager __instance;

	VelocityEngine _velEngine;

	/** Return instance. */
	static public synchronized VelocityTemplateClassPathManager getInstance() throws BelroRiaException {
		// The method is synchronized, so two first calls at once still build one engine; if the
		// constructor throws, __instance stays null and the next call tries again.
		if (__instance == null) {
			__instance = new VelocityTemplateClassPathManager();
		}
		return __instance;
	}

	protected VelocityTemplateClassPathManager() throws BelroRiaException {
		try {
			_velEngine = new VelocityEngine();
			_velEngine.setProperty("resource.loader", "class");
			_velEngine.setProperty("class.resource.loader.class",
					"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			// Makes the foreach loop counter start at 0 instead of Velocity's default of 1.
			_velEngine.setProperty("directive.foreach.counter.initial.value", new Integer(0));
			_velEngine.init();
		} catch (Exception e) {
			throw new BelroRiaException(e, "Could not initialize velocity template reader");
		}
	}

	public String processTemplate(String templateName, Map mapIn) throws Exception {
		VelocityContext context = new VelocityContext(mapIn);
		// The name is a class-path resource path; getTemplate throws when no such resource exists
		// or it fails to parse.
		Template template = _velEngine.getTemplate(templateName);
		StringWriter writer = new StringWriter();
		template.merge(context, writer);
		return writer.toString();
	}
}

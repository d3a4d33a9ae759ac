/*
 * Keeps one Velocity engine, created on first use, that renders template text passed in as a
 * string against a map of values. getInstance builds it under the class lock, and processTemplate
 * evaluates the text with a context made from the map, returning the result.
 */
package belroria.util;

import belroria.BelroRiaException;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Holds one Velocity engine that processes template text given as a string.
 */
public class VelocityTemplateFromStringManager {
	private static VelocityTemplateFromStringManager __instance;

	VelocityEngine _velEngine;

	/** Return instance. */
	static public synchronized VelocityTemplateFromStringManager getInstance() throws BelroRiaException {
		if (__instance == null) {
			__instance = new VelocityTemplateFromStringManager();
		}
		return __instance;
	}

	protected VelocityTemplateFromStringManager() throws BelroRiaException {
		try {
			_velEngine = new VelocityEngine();
			// Makes the foreach loop counter start at 0, as in the class-path manager.
			_velEngine.setProperty("directive.foreach.counter.initial.value", new Integer(0));
			_velEngine.init();
		} catch (Exception e) {
			throw new BelroRiaException(e, "Could not initialize velocity template reader");
		}
	}

	public String processTemplate(String templateText, Map mapIn) throws Exception {
		VelocityContext context = new VelocityContext(mapIn);
		StringWriter writer = new StringWriter();
		// "template" is only the log tag Velocity puts in error messages about this text.
		_velEngine.evaluate(context, writer, "template", templateText);
		return writer.toString();
	}
}

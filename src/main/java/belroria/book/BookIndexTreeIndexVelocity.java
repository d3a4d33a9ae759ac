/*
 * Renders a breadcrumb-and-links page from the bookindex/bookindex_nojs.html Velocity template,
 * read from the configured web base directory through a file resource loader. The constructor sets
 * up the engine and parses the template once. Each processTemplate call fills a single shared
 * context and merges it into a string, so a value put by an earlier call stays in the context
 * until overwritten.
 */
package belroria.book;

import belroria.BookInfo;
import belroria.BelroRiaException;
import belroria.BelroRiaProperties;

import java.io.StringWriter;
import java.util.List;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import sb.logger.SbLogger;

/** Use Velocity Template Engine to Create Output string
 * 
 * 
 */
public class BookIndexTreeIndexVelocity {
	VelocityEngine _velEngine;
	VelocityContext _velContext;
	Template _template;
	
	public BookIndexTreeIndexVelocity() throws BelroRiaException {
		
		try {
			_velEngine = new VelocityEngine();
			// The foreach counter starts at 0 rather than Velocity's default.
			_velEngine.setProperty("directive.foreach.counter.initial.value", new Integer(0));
			
			String velocityLoadDir = BelroRiaProperties.getInstance().getBelroRiaWebBase();
			SbLogger.postMessage("Using '" + velocityLoadDir + "' for velocity templates","velocity");
			
			_velEngine.setProperty("file.resource.loader.class",
						"org.apache.velocity.runtime.resource.loader.FileResourceLoader");
			_velEngine.setProperty("file.resource.loader.path",
									velocityLoadDir);

			// The engine must be initialized after the loader properties are set and before
			// getTemplate.
			_velEngine.init();

			String template = "bookindex/bookindex_nojs.html";
			_template = _velEngine.getTemplate(template);
			
			_velContext = new VelocityContext();
		}
		catch (Exception e) {
			throw new BelroRiaException(e,"Could not initialize velocity template reader");
		}
	}

	public void close() {
		try {
			// Only drops the engine reference; the parsed template and the context remain.
			_velEngine=null;
		} catch (Exception e) {
			SbLogger.postMessage(e);
		}
	}
	
	public String processTemplate(List<BookIndexTreeIndexLink> bread,
			String title,BookInfo bookInfo,
			List<BookIndexTreeIndexLink> dataOfLinks)
			throws BelroRiaException {
		
		try {
			// Not a fresh context: the same four keys are overwritten on every call.
			VelocityContext context = _velContext;

			context.put("breadCrumbs", bread);
			context.put("book", bookInfo);
			context.put("title", title);
			context.put("links", dataOfLinks);
			
			StringWriter writer = new StringWriter();
			_template.merge( context, writer );
			
			String processed = writer.toString();
			return processed;
		}
		catch (Exception e) {
			throw new BelroRiaException(e,"Error while getting problem index from Velocity");
		}
	}

}

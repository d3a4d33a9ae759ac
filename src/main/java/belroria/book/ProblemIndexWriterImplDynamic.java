/*
 * Renders a book's problem index and its per-page problem listings as HTML strings, using two
 * Velocity templates loaded from the web base directory. The constructor sets up a file-based
 * Velocity engine and parses both templates once. After that, getProblemIndex and getProblemPages
 * each fill the one shared context with book, problem-set and page values, then merge their own
 * template into a string. The context is reused and never cleared, so keys set by one call are
 * still visible to later merges unless they are overwritten. Any failure in setup or rendering is
 * rethrown as a BelroRiaException.
 */
package belroria.book;

import belroria.BookInfo;
import belroria.BelroRiaException;
import belroria.BelroRiaProblemSet;
import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;
import belroria.ProblemID;
import belroria.bookindex.BookIndexProperties;
import belroria.bookindex.ProblemLinkImplDirect;
import belroria.help.HelpGroup;
import belroria.help.HelpManager;

import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import sb.logger.SbLogger;

public class ProblemIndexWriterImplDynamic implements ProblemIndexWriter {

	VelocityEngine _velEngine;
	/**
	 * One context shared by both render methods for the life of this object; values from earlier
	 * calls stay in it.
	 */
	VelocityContext _velContext;

	Template _bookTemplate;
	Template _bookPagesTemplate;
	String _solutionTemplate;
	BookIndexProperties _bookIndexProperties;

	public ProblemIndexWriterImplDynamic(BookIndexProperties bookIndexProperties) throws BelroRiaException {
		try {
			
			// A null argument falls back to default BookIndexProperties, so the template names
			// read below always come from some settings object.
			_bookIndexProperties = (bookIndexProperties == null ? new BookIndexProperties() : bookIndexProperties);
			
			_velEngine = new VelocityEngine();
			// Makes Velocity's foreach counter start at 0 instead of 1, so the loop counters in
			// these templates begin at zero.
			_velEngine.setProperty("directive.foreach.counter.initial.value", new Integer(0));

			String velocityLoadDir = BelroRiaProperties.getInstance().getBelroRiaWebBase();
			SbLogger.postMessage("Using '" + velocityLoadDir + "' for velocity templates", "velocity");
			
			// Template names are resolved as file paths under the web base directory read above.
			_velEngine.setProperty("file.resource.loader.class", "org.apache.velocity.runtime.resource.loader.FileResourceLoader");
			_velEngine.setProperty("file.resource.loader.path", velocityLoadDir);

			// init must run after every setProperty call and before getTemplate, or the loader
			// settings would not apply.
			_velEngine.init();

			String bookindex_template = _bookIndexProperties.getTemplateForBookIndex();
			String bookpages_template = _bookIndexProperties.getTemplateForBookIndexPages();
					

			// Both templates are parsed here, so a missing or broken template file makes
			// construction fail, not the first render.
			_bookTemplate = _velEngine.getTemplate(bookindex_template);
			_bookPagesTemplate = _velEngine.getTemplate(bookpages_template);
			_velContext = new VelocityContext();
			
		} catch (Exception e) {
			throw new BelroRiaException(e, "Could not initialize velocity template reader");
		}
	}

	public void close() {
		try {
			_velEngine = null;
		} catch (Exception e) {
			SbLogger.postMessage(e);
		}
	}

	@Override
	public String getProblemIndex(String tutorIndexName, String[] divNames,
			BookInfo book, BelroRiaProblemSet[] probs, int defaultPage,
			int minPage, int maxPage, String category) throws BelroRiaException {

		try {
			
			HelpManager hm = HelpManager.getBookIndexHelp();
			// When no help group is found, helpHtml stays null and the template gets a null value.
			HelpGroup group = hm.getGroupOrDefault(book.getTextCode());
			String helpHtml = null;
			if (group != null) {
				helpHtml = group.getHtml();
			}
			
			String nonJsIndex = null;
			String url=null;
			// The non-JavaScript link is the static index directory plus the lowercased makeGUID
			// form of "<textcode>/index.html".
			url = book.getTextCode()+"/index.html";
			url = BelroRiaUtilities.makeGUID(url).toLowerCase();
			
			nonJsIndex = BelroRiaProperties.getInstance().getStaticBookIndexesNonJsDir() + "/" + url;
			
			// The shared context may still hold linkRenderer and pageNumber from an earlier
			// getProblemPages call.
			VelocityContext context = _velContext;
			context.put("divNames", divNames);
			context.put("book", book);
			context.put("category", category);
			context.put("probSets", probs);
			// A null probs array throws here, and the catch below turns that into a
			// BelroRiaException.
			context.put("noProblems", new Boolean(probs.length == 0));
			context.put("pageMin", new Integer(minPage));
			context.put("pageMax", new Integer(maxPage));
			context.put("pageDefault", new Integer(defaultPage));
			context.put("isControlled", new Boolean(book.isControlled()));
			context.put("helpHtml", helpHtml);
			context.put("nonJsIndex", nonJsIndex);
			context.put("hasSpanish",  new Boolean(book.hasFeature("Spanish")));

			StringWriter writer = new StringWriter();
			_bookTemplate.merge(context, writer);
					
			String templateString = writer.toString();

			return templateString;
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error while getting problem index from Velocity");
		}
	}

	@Override
	public String getProblemPages(BookInfo book, BelroRiaProblemSet[] probs,
			int page) throws BelroRiaException {

		try {
			
			// Overrides only the solution link, so each href becomes a JavaScript call; a problem
			// whose GUID is g gets "javascript:gotoEmbeddedGUID('g')".
			class ProblemLinkImplDirectLocal  extends ProblemLinkImplDirect {
				public String getSolutionHref(ProblemID pid) {
					return "javascript:gotoEmbeddedGUID('" + pid.getGUID() + "')";
				}
			};
			
			ProblemLinkImplDirect linkRenderer  = new ProblemLinkImplDirectLocal();
			
			// The reused context still holds keys such as divNames and helpHtml from any earlier
			// getProblemIndex call.
			VelocityContext context = _velContext;
			context.put("linkRenderer", linkRenderer);
			context.put("book", book);
			context.put("probSets", probs);
			context.put("noProblems", new Boolean(probs.length == 0));
			context.put("pageNumber", new Integer(page));

			StringWriter writer = new StringWriter();
			_bookPagesTemplate.merge(context, writer);
			String templateString = writer.toString();
			return templateString;
		} catch (Exception e) {
			throw new BelroRiaException(e,
					"Error while getting problem pages from Velocity");
		}
	}

}

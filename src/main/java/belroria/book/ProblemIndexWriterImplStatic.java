/*
 * Renders book index output for static pages through a single Velocity template, by default the
 * direct-link book index page. The index method and the page method both merge that same template.
 * They differ only in the values they put into a shared context, which lasts across calls. The
 * index method also builds a link to a static non-JavaScript page: for the first problem's
 * section, or for the book title when there are no problem sets.
 */
package belroria.book;

import belroria.BookInfo;
import belroria.BelroRiaException;
import belroria.BelroRiaProblemSet;
import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;
import belroria.help.HelpGroup;
import belroria.help.HelpManager;

import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import sb.logger.SbLogger;

public class ProblemIndexWriterImplStatic implements ProblemIndexWriter {

	VelocityEngine _velEngine;
	VelocityContext _velContext;

	Template _bookTemplate;
	Template _bookPagesTemplate;

	static final String DEFAULT_TEMPLATE = "bookindex/bookindex_direct_link.html";

	/**
	 * Uses DEFAULT_TEMPLATE as the only template for both rendering methods.
	 */
	public ProblemIndexWriterImplStatic() throws BelroRiaException {

		this(DEFAULT_TEMPLATE);

	}

	public ProblemIndexWriterImplStatic(String bookPagesTemplate) throws BelroRiaException {
		try {

			_velEngine = new VelocityEngine();

			// Makes the foreach counter start at 0, so template loop counters are zero-based.
			_velEngine.setProperty("directive.foreach.counter.initial.value", new Integer(0));

			String velocityLoadDir = BelroRiaProperties.getInstance().getBelroRiaWebBase();
			SbLogger.postMessage("Using '" + velocityLoadDir + "' for velocity templates", "velocity");
			_velEngine.setProperty("file.resource.loader.class", "org.apache.velocity.runtime.resource.loader.FileResourceLoader");
			_velEngine.setProperty("file.resource.loader.path", velocityLoadDir);

			_velEngine.init();


			// Only the pages template is loaded; its name is a file path under the web base
			// directory.
			_bookPagesTemplate = _velEngine.getTemplate(bookPagesTemplate);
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
			HelpGroup group = hm.getGroupOrDefault(book.getTextCode());
			String helpHtml = null;
			if (group != null) {
				helpHtml = group.getHtml();
			}
			
			String nonJsIndex = null;
			String url=null;
			// The chapter and section of the first problem in the first set choose the page;
			// chapter 3, section 2 gives "section_3_2.html". A first set with no problems throws,
			// and the catch below wraps it.
			if (probs != null && probs.length > 0) {
				String chap=probs[0].getProblems()[0].getChapter();
				String sect=probs[0].getProblems()[0].getSection();
				url = "section_" + chap + "_" + sect + ".html";
			} else {
				// With no problem sets, the book title is used as the page name instead.
				url = book.getTitle();
			}
			
			url = BelroRiaUtilities.makeGUID(url).toLowerCase();			
			// The text code becomes its makeGUID form, which is not lowercased; only the page part
			// was lowercased above.
			nonJsIndex = BelroRiaProperties.getInstance().getStaticBookIndexesNonJsDir() + "/" + BelroRiaUtilities.makeGUID(book.getTextCode()) + "/" + url;
			
			VelocityContext context = _velContext;
			context.put("divNames", divNames);
			context.put("book", book);
			context.put("category", category);
			context.put("probSets", probs);
			// A null probs array gets past the check above but throws here, and comes back as a
			// BelroRiaException.
			context.put("noProblems", new Boolean(probs.length == 0));
			context.put("pageMin", new Integer(minPage));
			context.put("pageMax", new Integer(maxPage));
			context.put("pageDefault", new Integer(defaultPage));
			context.put("isControlled", new Boolean(book.isControlled()));
			context.put("hasSpanish",  new Boolean(book.hasFeature("Spanish")));
			context.put("helpHtml", helpHtml);
			// pageNumber is set to defaultPage because the same template also serves
			// getProblemPages, which supplies pageNumber.
			context.put("pageNumber", new Integer(defaultPage));
			context.put("nonJsIndex", nonJsIndex);

			StringWriter writer = new StringWriter();
			_bookPagesTemplate.merge(context, writer);		
					
			String templateString = writer.toString();

			return templateString;
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error while getting problem index from Velocity");
		}
	}

	@Override
	public String getProblemPages(BookInfo book, BelroRiaProblemSet[] probs, int page)
			throws BelroRiaException {

		try {
			
			// Only four keys are updated here; any other keys left by an earlier getProblemIndex
			// call are still present for this merge.
			VelocityContext context = _velContext;
			context.put("book", book);
			context.put("probSets", probs);
			context.put("noProblems", new Boolean(probs.length == 0));
			context.put("pageNumber", new Integer(page));

			StringWriter writer = new StringWriter();
			_bookPagesTemplate.merge(context, writer);
			String templateString = writer.toString();
			return templateString;
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error while getting problem pages from Velocity");
		}
	}
}

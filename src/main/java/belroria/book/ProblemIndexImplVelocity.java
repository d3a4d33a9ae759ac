/*
 * Renders a book's main index page and its single-page solution listings from two Velocity
 * templates, bookindex/bookindex.html and bookindex/bookindex_page.html, read from the web base
 * directory. Both templates are parsed once in the constructor. Both methods put values into one
 * shared context, so keys set by getProblemIndex, such as pageMin or helpHtml, are still present
 * during a later getProblemPages merge. Its methods match the ProblemIndexWriter signatures, but
 * the class does not declare that interface.
 */
package belroria.book;

import belroria.BookInfo;
import belroria.BelroRiaException;
import belroria.BelroRiaProblemSet;
import belroria.BelroRiaProperties;
import belroria.help.HelpGroup;
import belroria.help.HelpManager;

import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import sb.logger.SbLogger;

/** Use Velocity Template Engine to Create Output string
 * 
 * 
 */
public class ProblemIndexImplVelocity {

	VelocityEngine _velEngine;
	VelocityContext _velContext;
	Template _bookTemplate;
	Template _bookPagesTemplate;
	String _solutionTemplate;
	
	public ProblemIndexImplVelocity() throws BelroRiaException {
		
		try {
			_velEngine = new VelocityEngine();
			// The foreach counter starts at 0.
			_velEngine.setProperty("directive.foreach.counter.initial.value", new Integer(0));
			
			String velocityLoadDir = BelroRiaProperties.getInstance().getBelroRiaWebBase();
			SbLogger.postMessage("Using '" + velocityLoadDir + "' for velocity templates","velocity");
			
			_velEngine.setProperty("file.resource.loader.class",
						"org.apache.velocity.runtime.resource.loader.FileResourceLoader");
			_velEngine.setProperty("file.resource.loader.path",
									velocityLoadDir);

			_velEngine.init();

			String bookindex_template = "bookindex/bookindex.html";
			String bookpages_template = "bookindex/bookindex_page.html";

			_bookTemplate = _velEngine.getTemplate(bookindex_template);
			_bookPagesTemplate = _velEngine.getTemplate(bookpages_template);
			
			_velContext = new VelocityContext();
		}
		catch (Exception e) {
			throw new BelroRiaException(e,"Could not initialize velocity template reader");
		}
	}

	public void close() {
		try {
			_velEngine=null;
		} catch (Exception e) {
			SbLogger.postMessage(e);
		}
	}

	
	public String getProblemIndex(String tutorIndexName, String[] divNames, BookInfo book, BelroRiaProblemSet[] probs, 
			int defaultPage,int minPage,int maxPage,String category
			)
	throws BelroRiaException {
	
		try {
		
			HelpManager hm = HelpManager.getBookIndexHelp();
			// The book-index help group for this textcode, or a default group; with no group,
			// helpHtml stays null.
			HelpGroup group = hm.getGroupOrDefault(book.getTextCode());
			String helpHtml = null;
			if (group != null) {
				helpHtml = group.getHtml();
			}

			VelocityContext context = _velContext;

			context.put("divNames", divNames);
			context.put("book", book);
			context.put("category", category);
			context.put("probSets",probs);
			// noProblems is true for an empty array; a null array throws, and that is wrapped as
			// BelroRiaException.
			context.put("noProblems", new Boolean(probs.length == 0));
			context.put("pageMin",new Integer(minPage));
			context.put("pageMax",new Integer(maxPage));
			context.put("pageDefault",new Integer(defaultPage));
			context.put("isControlled", new Boolean(book.isControlled()));
			context.put("helpHtml", helpHtml);
			// True when the book lists a Spanish feature.
			context.put("hasSpanish", new Boolean(book.hasFeature("Spanish")));
			
			StringWriter writer = new StringWriter();
			_bookTemplate.merge( context, writer );
			
			String templateString = writer.toString();
			return templateString;
		}
		catch (Exception e) {
			throw new BelroRiaException(e,"Error while getting problem index from Velocity");
		}
		
	}
	
	public String getProblemPages(BookInfo book, BelroRiaProblemSet[] probs, int page) 
	throws BelroRiaException {
	
		try {
			// Shared context, so index-only keys from an earlier getProblemIndex call remain
			// visible to this template.
			VelocityContext context = _velContext;

			context.put("book", book);
			context.put("probSets",probs);
			context.put("noProblems", new Boolean(probs.length == 0));
			// The page number is boxed so the template gets it as an Integer.
			context.put("pageNumber", new Integer(page));
			
			StringWriter writer = new StringWriter();
			_bookPagesTemplate.merge( context, writer );
			
			String templateString = writer.toString();
			return templateString;
		}
		catch (Exception e) {
			throw new BelroRiaException(e,"Error while getting problem pages from Velocity");
		}
		
	}
	
}

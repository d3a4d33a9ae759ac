/*
 * Renders a tutor page, and optionally a data script, for a solution through Velocity. The
 * constructor points the engine at either a configured directory or the classpath, sets the
 * matching name prefix, may preload a tutor template, and puts fragments derived from the solution
 * template into a shared context. getSolutionHTML loads the Solution and merges the main tutor
 * template through processSolution, then a data template through processSolutionData when one is
 * named. Both fill the same shared context through getContext, so the context and the cached tutor
 * template carry over from one call to the next.
 */
package belroria.solution.writer;

import belroria.BookInfo;
import belroria.BookInfoManager;
import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.SolutionManager;
import belroria.help.HelpGroup;
import belroria.help.HelpManager;
import belroria.solution.Solution;
import belroria.solution.SolutionParts;

import java.io.File;
import java.io.StringWriter;
import java.net.URL;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class SolutionHTMLCreatorIimplVelocity implements SolutionHTMLCreator {
	/**
	 * close sets this to null, and the process methods need it.
	 */
	VelocityEngine _velEngine;
	VelocityContext _velContext;
	/**
	 * Cache of the last tutor template; processSolution replaces it when the requested name
	 * differs.
	 */
	Template _tutorVelocityTemplate;
	String _solutionTemplate;
	String _templatePath;
	
	Logger _logger = LoggerFactory.getLogger(SolutionHTMLCreatorIimplVelocity.class);
	Solution _TEST_SOLUTION;

	public SolutionHTMLCreatorIimplVelocity(String solutionStepTemplate, String tutorTemplate) throws BelroRiaException {
		try {
			_solutionTemplate = solutionStepTemplate;
			_velEngine = new VelocityEngine();
			// Makes the #foreach loop counter start at 0.
			_velEngine.setProperty("directive.foreach.counter.initial.value",
					new Integer(0));
			String velocityLoadDir = BelroRiaProperties.getInstance().getVelocityTemplateDir();
			if (velocityLoadDir != null && velocityLoadDir.length() > 0 ) 
			{
				/**
				 * set properties using explicit directory.
				 */
				File loadDir = new File(velocityLoadDir);
				// Checks the directory up front instead of failing later at the first template
				// lookup.
				if (!loadDir.exists()) {
					throw new BelroRiaException("'velocity.load.dir' property points to non existent directory '" + velocityLoadDir + "'");
				}
				_logger.info("Using '" + velocityLoadDir + "' for velocity templates");
				
				_velEngine.setProperty("file.resource.loader.class", 
								"org.apache.velocity.runtime.resource.loader.FileResourceLoader");
				_velEngine.setProperty("file.resource.loader.path", velocityLoadDir);
				
				// The file loader is rooted at the directory, so template names are used as given.
				_templatePath = "";   // NO PATH
				
			} else {
				_logger.info("Using Java classpath for velocity templates");

				/**
				 * set properties using resource loader and root path
				 */
				_velEngine.setProperty("file.resource.loader.class", 
								"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");				
				_templatePath = "belroria/resources/velocity/";   // CLASSPATH PATH
			}
			
			// All properties must be set before init; getTemplate is only called after it.
			_velEngine.init();
			
			// With no tutor template given, loading waits for the first processSolution call.
			if(tutorTemplate != null) {
				_tutorVelocityTemplate = _velEngine
				.getTemplate(_templatePath + tutorTemplate);
			}			
			// These four fragments depend only on the solution template, so they are computed once
			// and stay in the context for every render.
			_velContext = new VelocityContext();
			_velContext.put("solutionEscapeHTML",
					Solution.getSolutionHeadEscapedHTML(_solutionTemplate));
			_velContext.put("solutionFootEscapedHTML_withMoreSteps", Solution
					.getSolutionFootEscapedHTML_withMoreSteps(_solutionTemplate));
			_velContext.put("solutionFootEscapedHTML_lastStep", Solution
					.getSolutionFootEscapedHTML_lastStep(_solutionTemplate));
			_velContext.put("endOfSolutionEscapedHTML", Solution
					.getEndOfSolutionEscapedHTML(_solutionTemplate));
		} catch (Exception e) {
			// Every failure, including the missing-directory exception above, is wrapped again
			// with this message.
			throw new BelroRiaException(e,
					"Could not initialize velocity template reader");
		}
	}

	public void close() {
		try {
			_velEngine = null;
		} catch (Exception e) {
			_logger.info(e.getMessage(), e);
		}
	}

	public SolutionParts getSolutionHTML(TutorProperties tutorProps, String guid)
			throws BelroRiaException {
		try {
        	SolutionParts parts = new SolutionParts();
        	
        	Solution solution = SolutionManager.getSolution(guid,tutorProps.getTemplate(), false);
        	
			String pstr = processSolution(tutorProps,solution);
        	parts.setMainHtml(pstr);
        	
        	// The data part is produced only when a data template name is set; TutorProperties
        	// sets one by default.
        	if(tutorProps.getTutorData() != null) {
        		String data = processSolutionData(tutorProps,solution);
        		parts.setData(data);
        	}
			
			return parts;
		} catch (BelroRiaException hme) {
			throw hme;
		} catch (Exception e) {
			throw new BelroRiaException(e, "Could not get solution HTML");
		}
	}

	public String processSolution(TutorProperties props, Solution solution) throws Exception {

		// see if the template should be replaced
        if ( _tutorVelocityTemplate == null || !_tutorVelocityTemplate.getName().equals(props.getTutor())) {
        	System.out.println("LOADING TEMPLATE: " + _templatePath + props.getTutor());
        	_tutorVelocityTemplate = _velEngine
		    		.getTemplate(_templatePath + props.getTutor());        	
        }
        
        /**
         * put the Solution in the template context
         */
        VelocityContext context = getContext(props, solution);

		StringWriter writer = new StringWriter();
		_tutorVelocityTemplate.merge(context, writer);

		String templateString = writer.toString();
		return templateString;
	}
	
	public String processSolutionData(TutorProperties props, Solution solution) throws Exception {		
		// Not cached; this template is looked up on every call.
		Template localTutorVelocityTemplate = _velEngine
		    		.getTemplate(_templatePath + props.getTutorData());
		
        /**
         * put the Solution in the template context
         */
        VelocityContext context = getContext(props, solution);

		StringWriter writer = new StringWriter();
		localTutorVelocityTemplate.merge(context, writer);

		String templateString = writer.toString();
		return templateString;		
	}

	    /**
	     * Returns the shared _velContext itself, not a new one, so each call overwrites the keys
	     * written by the previous one.
	     */
	    private VelocityContext getContext(TutorProperties tutorProps, Solution solution) throws Exception {		
		VelocityContext context = _velContext;

        String definition = solution.getLabel();
        context.put("solution", solution);
		String probStatement = solution.getStatement();
		context.put("problemStatementFigure", solution.getStatementFigure());
		// The solution's own statement is used only when its ID's statement is non-empty;
		// otherwise the tutor's default statement.
		if (solution.getID().getStatement().length() > 0) {
		    context.put("problemStatement", probStatement);
		} else {
		    /**
		     * Use the default tutor problem statement
		     */
		    context.put("problemStatement", tutorProps.getProblemStatement());
		}
		
		context.put("problemIndex", solution.getGUID());

		// Stays null unless an HTTP base is requested; otherwise the images URI is resolved
		// against the home URI, so a relative path lands under that base.
		String siu = null;
        if(tutorProps.isUseHttpBase()) {
            String server = BelroRiaProperties.getInstance().getBelroRiaHomeURI();
			URL url = new URL(new URL(server),solution.getSolutionImagesURI());
			siu = url.toString();
        }        
		context.put("sourceImageURI", siu);
		
		context.put("problemDef", definition);
		
		context.put("title", "Belroria Tutor: " + definition);
		
		context.put("indexPage", "");
		
		HelpGroup helpGroup = HelpManager.getTutorIndexHelp().getGroupOrDefault(solution.getGUID());
		context.put("helpHtml", helpGroup.getHtml());
		
		context.put("tutorSideFrame", tutorProps.getTutorSideFrame());
		
		BookInfo bi = BookInfoManager.getInstance().getBookInfo(solution.getID().getBook());
		context.put("bookInfo", bi);
		context.put("category", bi.getDefaultCategory());
		
		// Zero-pads to five digits: page 42 gives "0000042", keeping the last five "00042"; page
		// 123456 keeps only "23456".
		String page = "00000" + solution.getID().getPage();
		page = page.substring(page.length() - 5);
		
        // For example, the index directory, "/", the lowercased text code, then "/p_00042.html".
        String link = BelroRiaProperties.getInstance().getStaticBookIndexesDir() + "/" + 
        bi.getTextCode().toLowerCase() + "/p_"+page+".html";

        context.put("indexUrl", link);

		return context;
	}

}

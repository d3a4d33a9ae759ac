/*
 * Gets a solution page by requesting a JSP from the web server at the configured home URI with the
 * solution's guid as the index parameter, rather than rendering it locally.
 */
package belroria.solution.writer;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.solution.SolutionParts;

import sb.util.SbUtilities;

public class SolutionHTMLCreatorImplJSP implements SolutionHTMLCreator {
    String _solutionTemplate;
    String _tutor;
    
    public SolutionHTMLCreatorImplJSP() throws BelroRiaException {
        // Uses a fixed template name and tutor page.
        this("template","tutor2/tutor.jsp");
    }
    
    public SolutionHTMLCreatorImplJSP(String solutionTemplate,String tutor) throws BelroRiaException {
        try {
            _solutionTemplate = solutionTemplate;
            _tutor = tutor;
        } catch (Exception e) {
            throw new BelroRiaException(e,"Could not initialize JSP template reader");
        }
    }
    
    public void close() {
        // nothing
    }

    public SolutionParts getSolutionHTML(TutorProperties tutorProps, String guid) throws BelroRiaException {
        try {
        	String html = null;
            
            String sUrl = BelroRiaProperties.getInstance().getBelroRiaHomeURI();
            // The tutor path is appended straight to the home URI, giving the home URI followed by
            // "tutor2/tutor.jsp?index=" and the guid.
            sUrl += (_tutor + "?index=" + guid);
            
            SolutionParts sp = new SolutionParts();
        	// Only the main HTML is set; no data part is produced here.
        	sp.setMainHtml(SbUtilities.getResourceFromWebServer(sUrl));
        	
        	return sp;
        }
        catch (BelroRiaException hme) {
            throw hme;
        }
        catch (Exception e) {
            throw new BelroRiaException(e,"Could not get solution HTML");
        }
    }

	public String getSolutionHTMLData(TutorProperties tutorProps, String guid)
			throws BelroRiaException {
		// Always returns null.
		return null;
	}
}

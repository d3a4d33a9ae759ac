/*
 * Builds a hint step whose text is registered as a string resource of its solution at
 * construction, and renders it through the hm_hint.html template from the solution's template
 * directory.
 */
package belroria;

import belroria.solution.Solution;

import java.util.Hashtable;

/** Represents a hint object
 * 
 *
 */
public class Hint extends StepUnit  {
    String _sIndex;

    public Hint (Solution solution,  String sHintText) {
	super(solution,sHintText);

	_sIndex = solution.getSolutionResources().addStringResource(sHintText);
    }
    
    public String getType() {
	return "hint";
    }

    public String getJSType() {
        return "Hint";
    }
    
    /**
     * Fills hinttext, hintindex and stepunitnumber; if loading or processing the template throws,
     * the stack trace is printed and an empty string is returned.
     */
    public String getHTML() {
	String sQuestion = "";
	try {
	    HmTemplate templateQuestion = HmTemplateManager.getTemplate(getSolution().getTemplateDirectory(),"hm_hint.html");
	    Hashtable htRepl = new Hashtable();
	    htRepl.put("hinttext",getText());
	    htRepl.put("hintindex",_sIndex);
	    htRepl.put("stepunitnumber",Integer.toString(getStepUnitNumber()));
	    sQuestion = templateQuestion.getProcessedText(htRepl);
	} catch (Exception sb) {
	    sb.printStackTrace();
	}

	return sQuestion;
    }

}

/*
 * A numbered proof step in a solution that keeps a postulate, its number and a justification, and
 * renders them through the hm_geom.html template from the solution's template directory.
 */
package belroria;

import belroria.solution.Solution;

import java.util.Hashtable;

public class ProofStep extends Step {
	
	int _iStepNumber;
	String _sPostulateNumber;
	String _sPostulateText;
	String _sJustification;
		
	public ProofStep(Solution solution, String sPostulateText, String sPostulateNumber, String sJust) {
		super(solution, sPostulateText);
		// The number is fixed at construction from the solution's step count at that moment; for
		// example, a solution holding 3 steps gives this step number 4.
		_iStepNumber = solution.getStepCount()+1;
		_sPostulateNumber = sPostulateNumber;
		_sPostulateText = sPostulateText;
		_sJustification = sJust;
	}
	

	public int getStepNumber() {
		return _iStepNumber;
	}
	
	public String getType() {
		return "proofstep";
	}
	
	public String getHTML() {
		String sHtml = "";
		try {
			HmTemplate templateQuestion = HmTemplateManager.getTemplate(getSolution().getTemplateDirectory(),"hm_geom.html");

			Hashtable htRepl = new Hashtable();
			htRepl.put("postulatenumber", _sPostulateNumber);
			htRepl.put("postulatetext", _sPostulateText);
			htRepl.put("justificationtext", _sJustification);
			htRepl.put("stepnumber", Integer.toString(getStepNumber()));
			htRepl.put("stepunitnumber", Integer.toString(getStepUnitNumber()));

			sHtml = templateQuestion.getProcessedText(htRepl);
		} catch(Exception e) {
		e.printStackTrace();
		}	
		
		return sHtml;
	}
}

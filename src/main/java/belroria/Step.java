/*
 * Models a numbered solution step: the constructor numbers it one past the solution's current step
 * count, and getHTML fills the solution's hm_step.html template with its text, step number and
 * 0-based unit number.
 */
package belroria;

import belroria.solution.Solution;

import java.util.Hashtable;

/** Represents a step in a solution.
 * 
 *
 */
public class Step extends StepUnit {
	
	/** Sequence number of this step. */
	int _iStepNumber;

	public Step(Solution solution,String sStepText) {
		super(solution,sStepText);
		
		// Step numbers start at 1
		_iStepNumber = solution.getStepCount()+1;
	}

	public int getStepNumber() { return _iStepNumber; }
	
	@Override
	public String getType() { return "step"; }

	@Override
	public String getJSType() { return "Step"; }
	
	@Override
	public String getHTML() {
		String sHtml = "";
		
		try {
			HmTemplate templateQuestion = HmTemplateManager.getTemplate(getSolution().getTemplateDirectory(),"hm_step.html");
			Hashtable htRepl = new Hashtable();
			htRepl.put("steptext",getText());
			htRepl.put("stepnumber",Integer.toString(getStepNumber()));
			htRepl.put("stepunitnumber",Integer.toString(getStepUnitNumber()));
			String sBackText = "Back";
			// Only the first step gets a Restart label; every later step gets Back.
			if (_iStepNumber == 1)
				sBackText = "Restart";
			htRepl.put("backtext",sBackText);
			sHtml = templateQuestion.getProcessedText(htRepl);
		} catch(Exception e) {
			// Any template failure is printed and leaves the empty string as the result.
			e.printStackTrace();
		}
		
		return sHtml;
	}
}

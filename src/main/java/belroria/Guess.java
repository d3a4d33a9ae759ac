package belroria;

import belroria.solution.Solution;

import java.util.Hashtable;

import sb.util.SbException;

/** Object that represents a guess StepUnit for a Hot Math Problem.
 * 
 * The guess stepunit has 3 components:
 *   Guess: the text of the guess
 *   Response: An HTML text block, built from a template, shown in response to the guess
 *   Index: resource index of the response for the problem.
 * 
 *
 */
public class Guess extends StepUnit  {
    String _sResponse;
    boolean _bCorrect;
    String _sIndex;

    /** Create a guess StepUnit with the given solution, guess, response and isCorrect flag
     * 
     * @param solution
     * @param sGuess
     * @param sResponse
     * @param bCorrect - flag to indicate if this stepunit is for the correct answer
     * @throws SbException
     */
    public Guess (Solution solution, String sGuess, String sResponse, boolean bCorrect) throws SbException {
	super(solution,sGuess);
	_sResponse = sResponse;
	_bCorrect = bCorrect;

	HmTemplate templateResponse = null;

    String templatePath =  getSolution().getTemplateDirectory();

        templateResponse = HmTemplateManager.getTemplate(templatePath,"hm_question_guess_response.html");
	Hashtable ht = new Hashtable();
	ht.put("questionguessresponse",_sResponse);
	_sResponse = templateResponse.getProcessedText(ht);
	
	_sIndex = solution.getSolutionResources().addStringResource(sResponse);
    }
    
    public String getType() {
	return "guess";
    }
    
    public String getGuess() {
	return getText();
    }
    
    public String getIndex() {
	return _sIndex;
    }

    public String getResponseKey() {
	return _sIndex;
    }
    
    public String getHTML() {
	String sGuessText = "";
	
	
	HmTemplate templateGuess = null;
	try {

        String templatePath =  getSolution().getTemplateDirectory();

            templateGuess = HmTemplateManager.getTemplate(templatePath,"hm_question_guess.html");
	} catch (Exception ee) {
	    ee.printStackTrace();
	    throw new RuntimeException("Could not load guess template", ee);
	}
	
	Hashtable htRepl = new Hashtable();
	htRepl.put("guess",getGuess());
	htRepl.put("responseKey",getResponseKey());
	htRepl.put("guessindex",getIndex());
	
	String sGuess = templateGuess.getProcessedText(htRepl);
	
	return sGuess;
    }

    public boolean isCorrect() {
	return _bCorrect;
    }

}

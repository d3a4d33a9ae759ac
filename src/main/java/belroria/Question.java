/*
 * Represents a question within a solution, keeping its guesses in insertion order and rendering
 * HTML from templates in the solution's template directory. getHTMLQuestionOnly fills
 * hm_question.html with the text and step unit number, and getHTML2 fills it with the text only.
 * getHTML adds one hm_question_guess.html rendering per guess after the question and joins them
 * with newlines. Template failures are printed, and the affected part is left empty instead of
 * aborting the render.
 */
package belroria;

import belroria.solution.Solution;
import belroria.solution.SolutionResources;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import sb.util.SbStringList;

public class Question extends StepUnit {
	
	List _listGuesses;

	public Question(Solution solution, String sQuestionText) {
		super(solution, sQuestionText );

		_listGuesses = new ArrayList();		
	}	
	
	/** return type name (question)
	 * 
	 */
	public String getType() {
		return "question";
	}	

	/** return type name (Question)
	 * 
	 */
	public String getJSType() {
		return "Question";
	}

	public Guess[] getGuesses() {
		// Each call returns a new typed array in insertion order, so changing it does not alter
		// the stored list.
		Guess[] guesses = new Guess[_listGuesses.size()];
		return (Guess[])_listGuesses.toArray(guesses);
	}
	
	public void addGuess(Guess guess) {
		_listGuesses.add(guess);
	}

	/** get the question as HTML
	 * 
	 */
	public String getHTMLQuestionOnly() {
		
		SbStringList sblOut = new SbStringList();

		String sQuestion = "";
				
		try {
			HmTemplate templateQuestion = HmTemplateManager.getTemplate(getSolution().getTemplateDirectory(),"hm_question.html");

			Hashtable htRepl = new Hashtable();
			
			htRepl.put("question", getText());
			htRepl.put("stepunitnumber", Integer.toString(getStepUnitNumber()));

			sQuestion = templateQuestion.getProcessedText(htRepl);
		} catch(Exception e) {
			e.printStackTrace();
		}	
				
		sblOut.addElement(sQuestion);
		return sblOut.toString();		
	}

	public String getHTML2() {
		final SbStringList sblOut = new SbStringList();
		
		
		String sQuestion = "";
				
		try {
			HmTemplate templateQuestion = HmTemplateManager.getTemplate(getSolution().getTemplateDirectory(),"hm_question.html");

			Hashtable htRepl = new Hashtable();
			htRepl.put("question", getText());			

			sQuestion = templateQuestion.getProcessedText(htRepl);
		} catch(Exception e) {
			e.printStackTrace();
		}	
				
		return sQuestion;		
	}

	
	/** Return the question and its guesses rendered from templates
	 * 
	 * 
	 */
	public String getHTML() {
		SbStringList sblOut = new SbStringList();

		SolutionResources resources = new SolutionResources();
		
		
		String sQuestion = "";
				
		try {
			HmTemplate templateQuestion = HmTemplateManager.getTemplate(getSolution().getTemplateDirectory(),"hm_question.html");

			Hashtable htRepl = new Hashtable();
			htRepl.put("question", getText());			

			sQuestion = templateQuestion.getProcessedText(htRepl);
		} catch(Exception e) {
			e.printStackTrace();
		}	
		
		String sGuessText = "";
		
		HmTemplate templateGuess = null;
		
		try {
			templateGuess = HmTemplateManager.getTemplate(getSolution().getTemplateDirectory(),"hm_question_guess.html");
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		Guess[] guesses = getGuesses();
		
		// The question is added first even when its template failed, in which case an empty string
		// takes its place.
		sblOut.addElement(sQuestion);
		
		Hashtable<String, String> htRepl;
		htRepl = new Hashtable<String, String>();
		
		// If the guess template could not be loaded, the null check ends the loop at once, and the
		// output holds only the question.
		for(int iGuess=0; templateGuess != null && iGuess < guesses.length; iGuess++) {
			// One map is reused and cleared for each guess so that values from the previous guess
			// cannot leak into the next.
			htRepl.clear();

			htRepl.put("guess", guesses[iGuess].getGuess());	
			htRepl.put("responseKey", guesses[iGuess].getResponseKey());
			htRepl.put("guessindex", guesses[iGuess].getIndex());
			// guessnumber is the zero-based position in the list, separate from the guess's own
			// index; the third guess gets 2.
			htRepl.put("guessnumber", new Integer(iGuess).toString());
			// The correctness flag is passed to the template as the text yes or no.
			htRepl.put("responseCorrect", guesses[iGuess].isCorrect() ? "yes" : "no");

			String sGuess = templateGuess.getProcessedText(htRepl);
			sblOut.addElement(sGuess);
		}
		
		return sblOut.toString("\n");
	}
	
}

package belroria;

import java.util.Hashtable;

import sb.util.SbStringList;

/** Represents a hint question which is a smaller question that is 
 * alluded by a hint object which specifies an index to this hint question
 *
 */
public class HintQuestion extends StepUnit  {
    Question _question;

    public HintQuestion(Question question) {
	super(null,"");
	
    }

    public String getType() {
	return "hint_question";
    }

    public String getJSType() {
        return "Hint";
    }

    public String getHTML() {
	SbStringList sListQuestions = new SbStringList();
	String sQuestion = "";
	try {
	    HmTemplate templateQuestion = HmTemplateManager.getTemplate(getSolution().getTemplateDirectory(),"hm_hint_question_.html");
	    Hashtable htRepl = new Hashtable();
	    htRepl.put("question",getText());
	    sQuestion = templateQuestion.getProcessedText(htRepl);
	} catch (Exception ex) {
	}

	return sQuestion;
    }

}

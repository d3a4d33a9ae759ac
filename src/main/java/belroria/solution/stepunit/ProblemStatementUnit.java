/*
 * Builds a problem statement, with an optional multiple-choice question, from a JDOM element, and
 * renders it to HTML through a Velocity template loaded as a class resource. The constructor reads
 * the element's text and "figure" attribute, then an optional "question" child whose "guess"
 * children become QuestionGuess objects in document order. Each instance takes a number from a
 * static counter shared by every instance, and getQuestionId builds its id from that number.
 * getHtml passes the instance itself to the template as "problemStatement", so the template reads
 * it through the getters.
 */
package belroria.solution.stepunit;

import belroria.util.VelocityTemplateFromStringManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import sb.util.SbUtilities;

@SuppressWarnings("unchecked")
public class ProblemStatementUnit {
    
    /**
     * Filled only by the constructor and left empty when there is no question child; getGuesses
     * hands out this same list.
     */
    List<QuestionGuess> _guesses = new ArrayList<QuestionGuess>();

    String _problemStatementText;
    String _problemStatementFigure;
    String _questionText;
    String _questionFigure;
    int _questionNumber; 
    
    /**
     * Static and shared by all instances, so numbers run 0, 1, 2 in construction order across
     * every statement built.
     */
    static int __questionNumber;
    public ProblemStatementUnit(Element statmentElement) {
        
        _problemStatementText = statmentElement.getText().trim();
        _problemStatementFigure = statmentElement.getAttributeValue("figure");
        
        Element qe = statmentElement.getChild("question");
        if(qe != null) {
            _questionText = qe.getText().trim();
            _questionFigure = qe.getAttributeValue("figure");
            
            List<Element> gs = qe.getChildren("guess");
            for(int i=0;i<gs.size();i++) {
                Element guess = gs.get(i);

                String cor = guess.getAttributeValue("correct");
                // Only "yes" or "correct" count as correct; a missing attribute or any other
                // value, such as "true", gives false.
                boolean correct = (cor != null && (cor.equals("yes") || cor.equals("correct")) );
                
                // getChildText gives null when there is no response child, and a default response
                // is then chosen by correctness.
                String response = guess.getChildText("response");
                if(response != null) {
                    response = response.trim();
                } else if(correct) {
                    response = "Correct";
                } else {
                    response = "Incorrect";
                }
                
                String guessText = guess.getText().trim();
                
                QuestionGuess g = new QuestionGuess(guessText,response,correct);
                
                _guesses.add(g);
            }
            
        }
        // Taken even when there is no question, so every statement uses up a number; the
        // post-increment makes the first instance 0.
        this._questionNumber = __questionNumber++;
    }
    
    public boolean hasQuestion() {
        return _questionText != null;
    }
    
    public String getStatementText() {
        return _problemStatementText;
    }
    
    public List<QuestionGuess> getGuesses() {
        return _guesses;
    }
    
    public String getQuestionId() {
        // For example, the third instance built gets "question_2".
        return "question_" + _questionNumber;
    }

    public String getQuestionText() {
        return _questionText;
    }
    
    public String getQuestionFigure() {
        return _questionFigure;
    }
    
    public String getProblemStatementFigure() {
        return _problemStatementFigure;
    }
    
    public String getVelocityTemplate() throws Exception {
        String template = SbUtilities.getResource("ProblemStatementUnit.vm",getClass());
        return template;
    }
    
    
    public String getHtml() throws Exception {
        String tmpl = getVelocityTemplate();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("problemStatement", this);
        String html = VelocityTemplateFromStringManager.getInstance().processTemplate(tmpl, map);
        return html;
    }
    
    public String toString() {
        
        return "ProblemStatementUnit [problemstatment: " + _problemStatementText +
               "] [question: " + _questionText + 
               " [guesses: " + _guesses.size() + "]";
    }
    
}

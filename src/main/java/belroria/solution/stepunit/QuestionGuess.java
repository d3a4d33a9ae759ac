/*
 * Holds one answer choice's text, feedback response and correctness, with an id drawn from a
 * static counter shared by all choices.
 */
package belroria.solution.stepunit;

public class QuestionGuess {
    static int __id;
    
    String text;
    String response;
    boolean correct;
    
    String guessId;

    public QuestionGuess(String guessText, String response, boolean correct) {
        this.text = guessText;
        this.response = response;
        this.correct = correct;
        
        // Pre-increment makes the first id "question_guess_1".
        this.guessId = "question_guess_" + ++__id;
    }

    public boolean isCorrect() {
        return correct;
    }
    
    public String getText() {
        return text;
    }

    public String getResponse() {
        return response;
    }
    
    public String getId() {
        return this.guessId;
    }
}

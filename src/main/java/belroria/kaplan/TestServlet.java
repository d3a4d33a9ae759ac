/*
 * Grades a fixed seven-question multiple-choice test sent as request parameters test_question_1 to
 * test_question_7, each holding the id of the chosen answer. Each id is looked up in the static
 * __data table, whose rows carry the question label, answer letter, answer text and a "1"/"0"
 * correctness flag. The per-question results and the number of correct answers are set as request
 * attributes and forwarded to a results JSP. GET is handled the same as POST. A missing parameter
 * or an unknown id aborts with a ServletException.
 */
package belroria.kaplan;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sb.util.SbUtilities;

public class TestServlet extends HttpServlet {
    int _dataCount;
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) 
                         throws ServletException, IOException {
        // Must equal the number of question groups in __data; parameter names are built from it as
        // 1-based labels.
        final int QUESTION_COUNT=7;
        
        Map map = request.getParameterMap();
        TestAnswers answers[] = new TestAnswers[QUESTION_COUNT];
        
        String answer_label;
        String answer_string;
        boolean correct;
        
        int correct_count = 0;
        
        for(int i=0;i<QUESTION_COUNT;i++) {
            String key = "test_question_" + (i+1);
            // Parameter map values are String arrays and only the first value is used, so a
            // repeated parameter counts only its first choice.
            String ans[] = (String[])map.get(key);
            if(ans == null) {
                throw new ServletException("radio label '" + key + "' not found");
            }
            
            String id = ans[0];
            
            int entry = -1;
            boolean found = false;
            // Linear scan by id where the first match wins; for example id "3489" stops at index
            // 6, question 2 answer b).
            for(int e=0;e<__data.length;e++) {
                if(__data[e][ID].equals(id)) {
                    found = true;
                    entry = e;
                    break;
                }
            }
            if(found) {
                correct = SbUtilities.getBoolean(__data[entry][CORRECT_INCORRECT]);
                int cid = -1;
                if(!correct) {
                    // getCorrectID runs for every wrong answer, so a question label with no row
                    // flagged "1" aborts the whole request.
                    cid = getCorrectID(key);
                }
                else {
                    correct_count++;
                    cid = entry;
                }
                // Label and text come from the chosen row, not from the correct one.
                answer_label = __data[entry][ANSWER_LABEL];
                answer_string = __data[entry][TEST_ANSER_STRING];
            
                // Slot i holds question i+1, so the array keeps question order.
                answers[i] = new TestAnswers(answer_label,answer_string,correct);
            }
            else {
                throw new ServletException("Answer '" + id + "' not found");
            }
        }
        
        request.setAttribute("answers", answers);
        request.setAttribute("answers_correct", Integer.toString(correct_count));
        request.getRequestDispatcher("test_sample_sat_results.jsp")
               .forward(request,response);
    }
    
    /**
     * Returns the index of the first row whose label equals key and whose flag is exactly "1";
     * "test_question_4" gives index 17 (id 3500). Throws when no such row exists.
     */
    private int getCorrectID(String key) throws ServletException {
        for(int i=0;i<__data.length;i++) {
            if(__data[i][RADIO_LABEL].equals(key)) {
                if(__data[i][CORRECT_INCORRECT].equals("1")) {
                    return i;
                }
            }
        }
        throw new ServletException("Label not found: " + key);
    }

    /**
     * One graded question as handed to the results page, exposed through public fields.
     */
    public static class TestAnswers {
        public String answer_label;
        public String answer_string;
        public boolean correct;
        public TestAnswers(String answerLabel,String answerString,boolean correct) {
            this.answer_label = answerLabel;
            this.answer_string = answerString;
                    this.correct = correct;
                }       
    }
    protected void doGet(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException {
        doPost(request,response);
    }
    
    /**
     * Column indexes into each __data row.
     */
    static final int ID=0;
    static final int RADIO_LABEL=1;
    static final int ANSWER_LABEL=2;
    static final int TEST_ANSER_STRING=3;
    static final int CORRECT_INCORRECT=4;
    
    /**
     * Rows are id, question label, answer letter, answer text and flag, five rows per question
     * with exactly one flagged "1". Lookups go by value, so the jump in ids before question 7 does
     * not matter.
     */
    static final String __data[][] = {
        // question 1
		{"3483", "test_question_1", "a)", "-3", "0" },
		{"3484", "test_question_1", "b)", "-2", "0" },
		{"3485", "test_question_1", "c)", "0", "0" },
		{"3486", "test_question_1", "d)", "2", "0" },
		{"3487", "test_question_1", "e)", "3", "1" },
		
		// question 2
		{"3488", "test_question_2", "a)", "90", "0" },
		{"3489", "test_question_2", "b)", "115", "1" },
		{"3490", "test_question_2", "c)", "65", "0" },
		{"3491", "test_question_2", "d)", "120", "0" },
		{"3492", "test_question_2", "e)", "155", "0" },
		
		// question 3
		{"3493", "test_question_3", "a)", "-3", "0" },
		{"3494", "test_question_3", "b)", "5", "1" },
		{"3495", "test_question_3", "c)", "8", "0" },
		{"3496", "test_question_3", "d)", "15", "0" },
		{"3497", "test_question_3", "e)", "21", "0" },
		
		// question 4 
		{"3498", "test_question_4", "a)", "y = -x - 1", "0" },
		{"3499", "test_question_4", "b)", "y = 1", "0" },
		{"3500", "test_question_4", "c)", "y = x - 1", "1" },
		{"3501", "test_question_4", "d)", "y = x + 1", "0" },
		{"3502", "test_question_4", "e)", "y = 2x - 1", "0" },

		// question 5
		{"3503", "test_question_5", "a)", "2 only", "1" },
		{"3504", "test_question_5", "b)", "2 and 4 only", "0" },
		{"3505", "test_question_5", "c)", "2 and 7 only", "0" },
		{"3506", "test_question_5", "d)", "10 and 11 only", "0" },
		{"3507", "test_question_5", "e)", "2, 4, 7, 10, and 11", "0" },

		// question 6
		{"3508", "test_question_6", "a)", "22", "0" },
		{"3509", "test_question_6", "b)", "34", "0" },
		{"3510", "test_question_6", "c)", "46", "1" },
		{"3511", "test_question_6", "d)", "53", "0" },
		{"3512", "test_question_6", "e)", "60", "0" },

		// question 7
		{"3520", "test_question_7", "a)", "x + 5", "0" },
		{"3521", "test_question_7", "b)", "2x + 2", "0" },
		{"3522", "test_question_7", "c)", "3x - 1", "0" },
		{"3523", "test_question_7", "d)", "4x - 3", "1" },
		{"3524", "test_question_7", "e)", "5x", "0" }

    };
    static final int __data_len = __data.length;
}

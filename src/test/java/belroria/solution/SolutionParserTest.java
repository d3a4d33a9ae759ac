/*
 * Tests SolutionParser.parseXML on solution XML from SolutionTestData and on XML it must refuse.
 * It also tests SolutionManager.renderSolution on a stored solution. A book made for the class is
 * added in data and removed in clean. The parse test joins two problems into one document and
 * checks the first solution's identification, statement, figures and units in detail. The render
 * test checks the tutor4 page, then strips the stored statement and checks that the statement
 * passed in is shown instead.
 */
package belroria.solution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belroria.BelroRiaException;
import belroria.Guess;
import belroria.ProblemID;
import belroria.ProofStep;
import belroria.Question;
import belroria.SolutionManager;
import belroria.SolutionTestData;
import belroria.StepUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SolutionParserTest {
    static String book;

    @BeforeClass
    public static void data() throws Exception {
        SolutionTestData.home();
        book = SolutionTestData.code("t3p");
        SolutionTestData.addBook(book, false);
    }

    @AfterClass
    public static void clean() throws Exception {
        SolutionTestData.removeBook(book);
    }

    @Test
    public void parsesTheSolutionXmlIntoItsUnits() throws Exception {
        ProblemID id = new ProblemID(book, "1", "2", "5", "Ex", 30);
        // Two solutions are joined in one HMSol by dropping the first's closing tag and the
        // second's opening tag; they differ only in problem number, 5 and 6.
        String two = SolutionTestData.xml(id).replace("</HMSol>", "")
                + SolutionTestData.xml(new ProblemID(book, "1", "2", "6", "Ex", 30)).replace("<HMSol>", "");
        // The XML holds two problems, so the result has two solutions, in document order.
        Solution[] solutions = SolutionParser.parseXML(two, null, "/nowhere");

        assertEquals(2, solutions.length);
        Solution s = solutions[0];
        assertEquals(id.getGUID(), s.getGUID());
        // The GUID has the form book_1_2_Ex_6_30, joining book, the two leading numbers, section,
        // problem and page.
        assertEquals(book + "_1_2_Ex_6_30", solutions[1].getGUID());
        assertEquals("tester", s.getInputter().getName());
        assertEquals("3.2", s.getInputter().getCompilerVersion());
        assertEquals("template_tutor4", s.getTemplateDirectory());
        assertEquals("st.gif", s.getStatementFigure());
        // the statement's token became the image, its mouse-over registered with the solution
        assertTrue(s.getStatement(), s.getStatement().contains("specialchars/pi.gif"));
        assertEquals(1, s.getSolutionResources().getMouseOvers().length);

        StepUnit[] units = s.getStepUnits();
        assertEquals(4, units.length);
        assertEquals("hint step question proofstep",
                units[0].getType() + " " + units[1].getType() + " " + units[2].getType() + " " + units[3].getType());
        assertEquals("f1.gif", units[1].getFigure());
        // getStepCount gives 2 although only one of the four units has type "step".
        assertEquals(2, s.getStepCount());
        Guess[] guesses = ((Question) units[2]).getGuesses();
        assertEquals(2, guesses.length);
        assertTrue(guesses[0].isCorrect() && !guesses[1].isCorrect());
        assertTrue(((ProofStep) units[3]).getHTML().contains("Given"));
    }

    @Test
    public void refusesXmlThatIsNoSolution() throws Exception {
        // These inputs are an empty HMSol, a unit without identification, an unknown unit element,
        // a question without guesses, and text that is not XML. Each must raise BelroRiaException;
        // any other exception fails the test.
        String[] bad = { "<HMSol/>", "<HMSol><problem><stepunit><step>x</step></stepunit></problem></HMSol>",
                "<HMSol><problem><identification book='b'/><stepunit><foo>x</foo></stepunit></problem></HMSol>",
                "<HMSol><problem><identification book='b'/><stepunit><question>q</question></stepunit></problem></HMSol>",
                "not xml" };
        for (String xml : bad) {
            try {
                SolutionParser.parseXML(xml, null, "/nowhere");
                fail("parsed: " + xml);
            } catch (BelroRiaException expected) {
            }
        }
    }

    @Test
    public void rendersAStoredSolutionThroughTheTemplates() throws Exception {
        ProblemID id = SolutionTestData.addSolution(book, "7");
        String html = SolutionManager.getInstance().renderSolution(id.getGUID(), "template_tutor4", "tutor4.vm", null, false);

        assertTrue(html, html.contains("<title>Belroria Tutor: Problem: 7 Page: 30</title>"));
        assertTrue(html, html.contains("A Test Book, 1st"));
        assertTrue(html, html.contains("<span class=\"hm_step_number\">Step 1</span>"));
        assertTrue(html, html.contains("src=\"f1.gif\""));
        assertTrue(html, html.contains("onclick=\"return hmTutor.guess(this, '"));
        assertTrue(html, html.contains("\"Right, r = 2.\""));
        assertTrue(html, html.contains("/help/bookindexes/" + book + "/p_00030.html"));

        // a solution without statement shows the tutor's problem statement
        SolutionTestData.sql("update SOLUTIONS set SOLUTIONXML = replace(SOLUTIONXML, 'Find <belroria:token=piSign/> r<sup>2</sup>.', '') where PROBLEMINDEX = ?", id.getGUID());
        // The fourth argument is used as the statement once the stored statement text has been
        // removed by SQL.
        html = SolutionManager.getInstance().renderSolution(id.getGUID(), "template_tutor4", "/web/tutor/solution_fragment.html", "See page 30.", false);
        assertTrue(html, html.contains("<div class=\"hm_statement\">See page 30."));
    }
}

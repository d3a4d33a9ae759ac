package belroria.kaplan;

/** Holds a set of test answers
 */
public class Test {
    /**
     * Answers use the TestAnswers type nested in TestServlet.
     */
    TestServlet.TestAnswers tests[];
}

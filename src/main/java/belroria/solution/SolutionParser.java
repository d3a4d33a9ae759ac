package belroria.solution;

import belroria.BelroRiaException;
import belroria.BelroRiaTokenReplacements;
import belroria.ProblemID;
import belroria.ProblemInputter;
import belroria.StepUnit;
import belroria.StepUnitFactory;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sb.util.SbUtilities;
import sb.xml.SbXMLDocument;
import sb.xml.SbXMLDocumentBase;
import sb.xml.SbXMLDocumentFactory;

/**
 * Parses solution XML (an HMSol.xml file or a SOLUTIONS.SOLUTIONXML value) into Solution objects.
 * 
 * <pre>
 * &lt;HMSol&gt;
 *   &lt;problem&gt;
 *     &lt;identification book="" chapter="" section="" set="" problemnumber="" page=""/&gt;
 *     &lt;inputter name="" compiler_version=""/&gt;
 *     &lt;statement figure="fig.gif"&gt;&lt;![CDATA[statement html]]&gt;&lt;/statement&gt;
 *     &lt;stepunit&gt;&lt;hint figure=""&gt;&lt;![CDATA[...]]&gt;&lt;/hint&gt;&lt;/stepunit&gt;
 *     &lt;stepunit&gt;&lt;step&gt;&lt;![CDATA[...]]&gt;&lt;/step&gt;&lt;/stepunit&gt;
 *     &lt;stepunit&gt;&lt;proofstep number="1"&gt;...&lt;/proofstep&gt;&lt;justification&gt;...&lt;/justification&gt;&lt;/stepunit&gt;
 *     &lt;stepunit&gt;&lt;question&gt;...&lt;/question&gt;&lt;guess correct="true"&gt;...&lt;response&gt;...&lt;/response&gt;&lt;/guess&gt;&lt;/stepunit&gt;
 *   &lt;/problem&gt;
 * &lt;/HMSol&gt;
 * </pre>
 * 
 * One Solution is made for each <code>problem</code> element; each <code>stepunit</code> child
 * becomes a unit through StepUnitFactory, in document order. The statement and unit texts are HTML, kept
 * in CDATA, in which <code>&lt;belroria:token=NAME/&gt;</code> marks a special character.
 */
public class SolutionParser {

    private SolutionParser() {
    }

    /**
     * Parse the solution XML.
     * 
     * @param sXML the solution XML
     * @param sTemplateDir steps template directory of the solutions (null for the default)
     * @param sImageDir directory holding the solution's images (the figure files the XML names)
     * @return one Solution per problem element, in document order
     * @throws BelroRiaException if the XML is not a valid solution
     */
    public static Solution[] parseXML(String sXML, String sTemplateDir, String sImageDir) throws BelroRiaException {
        try {
            SbXMLDocument doc = SbXMLDocumentFactory.create(sXML);
            NodeList nlProblems = doc.getElements("problem");
            if (nlProblems.getLength() == 0) {
                throw new BelroRiaException("No problem defined in solution XML (image directory '" + sImageDir + "')");
            }

            List<Solution> solutions = new ArrayList<Solution>();
            for (int iProb = 0; iProb < nlProblems.getLength(); iProb++) {
                solutions.add(parseProblem((Element) nlProblems.item(iProb), sTemplateDir));
            }
            return solutions.toArray(new Solution[solutions.size()]);
        } catch (BelroRiaException he) {
            throw he;
        } catch (Exception e) {
            throw new BelroRiaException(e, "Error parsing solution XML: " + e.getMessage());
        }
    }

    private static Solution parseProblem(Element eleProblem, String sTemplateDir) throws Exception {
        Element eleId = getChild(eleProblem, "identification");
        if (eleId == null) {
            throw new BelroRiaException("Solution problem has no 'identification'");
        }

        // the statement's special characters register their mouse-overs with the solution's resources
        SolutionResources resources = new SolutionResources();
        String sStatement = "";
        String sStatementFigure = "";
        Element eleStatement = getChild(eleProblem, "statement");
        if (eleStatement != null) {
            sStatement = BelroRiaTokenReplacements.doReplacements(resources, SbXMLDocumentBase.getElementText(eleStatement));
            sStatementFigure = eleStatement.getAttribute("figure");
        }

        ProblemID pid = new ProblemID(eleId.getAttribute("book"), eleId.getAttribute("chapter"),
                eleId.getAttribute("section"), eleId.getAttribute("problemnumber"), eleId.getAttribute("set"),
                SbUtilities.getInt(eleId.getAttribute("page")), sStatement, sStatementFigure);

        Element eleInputter = getChild(eleProblem, "inputter");
        ProblemInputter inputter = eleInputter == null ? new ProblemInputter("", "")
                : new ProblemInputter(eleInputter.getAttribute("name"), eleInputter.getAttribute("compiler_version"));

        Solution solution = new Solution(pid, inputter);
        solution.setSolutionResources(resources);
        solution.setTemplateDirectory(sTemplateDir);

        for (Node n = eleProblem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals("stepunit")) {
                StepUnit unit = StepUnitFactory.create(solution, (Element) n);
                solution.addStepUnit(unit);
            }
        }
        return solution;
    }

    /** The first child element of that name, or null */
    private static Element getChild(Element parent, String sName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(sName)) {
                return (Element) n;
            }
        }
        return null;
    }
}

/*
 * Copies a stored solution from one problem ID to another. It reads the source's solution XML from
 * SOLUTIONS, rewrites its identification attributes to describe the destination, and hands the new
 * XML with the source's image directory to a database loader. Each copySolution call prepares its
 * own statement and closes the result set, statement and connection before returning, so between
 * calls the instance holds only the loader.
 */
package belroria.concordance;

import belroria.BelroRiaDatabaseLoader;
import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.ProblemID;
import belroria.SolutionManager;
import belroria.solution.Solution;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import sb.client.SbTesterFrameGeneric;
import sb.util.SbException;
import sb.util.SbMessage;
import sb.util.SbTestImpl;

public class SolutionCopier implements SbTestImpl {
    /**
     * Null between calls; copySolution sets it for one copy and clears it in finally.
     */
    PreparedStatement _prepStat;

    String _sql = "SELECT SOLUTIONXML FROM SOLUTIONS WHERE PROBLEMINDEX = ?";

    BelroRiaDatabaseLoader _loader;

    /**
     * The loader is built once per copier and reused for every copy.
     */
    public SolutionCopier() throws Exception {
        _loader = new BelroRiaDatabaseLoader(BelroRiaProperties.getInstance()
                .getDataSource(), true);
    }

    /**
     * Every failure, including a source with no stored row, comes out as a BelroRiaException
     * carrying the cause's message.
     */
    public void copySolution(String sourceID, String destination)
            throws BelroRiaException {
        Connection conn = null;
        ResultSet rs = null;
        try {
            // The source solution is loaded only to locate its image directory under the web base,
            // which the loader then uses for the destination.
            Solution sourceSolution = SolutionManager.getSolution(sourceID);

            String path = BelroRiaProperties.getInstance().getBelroRiaWebBase()
                    + sourceSolution.getID().getSolutionPath_DirOnly(
                            "solutions");
            File imageDir = new File(path);

            // Prepared for each copy and closed with its connection afterwards.
            if (_prepStat == null) {
                // Because finally clears _prepStat, this branch runs on each call and conn is the
                // connection closed there.
                conn = BelroRiaProperties.getInstance()
                        .getDataSourceObject().getConnection();
                _prepStat = conn.prepareStatement(_sql);
            }

            _prepStat.setString(1, sourceID);
            rs = _prepStat.executeQuery();

            if (rs.next()) {
                String sourceXML = (String) rs.getObject(1);

                SAXBuilder builder = new SAXBuilder();
                // do not resolve external entities
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document doc = builder.build(new StringReader(sourceXML));
                // The destination ID is parsed into parts, and every identification attribute is
                // overwritten from it, with the page written as a decimal string.
                ProblemID pi = new ProblemID(destination);

                // get new problem ID element and fill in values from
                // destination and rewrite xml
                Element eleId = doc.getRootElement().getChild("problem")
                        .getChild("identification");
                eleId.setAttribute("book", pi.getBook());
                eleId.setAttribute("chapter", pi.getChapter());
                eleId.setAttribute("section", pi.getSection());
                eleId.setAttribute("set", pi.getSet());
                eleId.setAttribute("problemnumber", pi.getProblemNumber());
                eleId.setAttribute("page", Integer.toString(pi.getPage()));

                // now kick off solution loading from this XML and slice the
                // images
                // into the new destination
                Format format = Format.getPrettyFormat();
                XMLOutputter outp = new XMLOutputter(format);
                String xmlDestination = outp.outputString(doc);

                // The loader receives the pretty-printed XML, the destination ID and the source's
                // image directory.
                _loader.addSolution(destination, imageDir, xmlDestination);
            } else {
                throw new BelroRiaException("Solution not found");
            }

        } catch (Exception e) {
            // The "Solution not found" exception is wrapped as well, so its message reads "Error
            // copying solution: Solution not found".
            throw new BelroRiaException(e, "Error copying solution: "
                    + e.getMessage());
        } finally {
            // Each close is guarded separately, so one failing close does not skip the others.
            try {
                if (rs != null) rs.close();
            } catch (Exception e) {
            }
            try {
                if (_prepStat != null) _prepStat.close();
            } catch (Exception e) {
            }
            _prepStat = null;
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs one copy in the tester frame from a "source:destination" argument; any error is shown
     * in a message box.
     */
    public static void main(String args[]) {
        try {
            SbTesterFrameGeneric tester = new SbTesterFrameGeneric(
                    "CANDS201_7_9_Exercises_11_371:TEST_1_11_Test_11_371");
            tester.doTest(new SolutionCopier());
        } catch (Exception e) {
            SbMessage.showMessageBox(e, "Error");
        }
    }

    public void doTest(Object context, String testArgs) throws SbException {
        // Expects the source and destination separated by ':'; without a colon, ids[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] ids = testArgs.split(":");
        copySolution(ids[0], ids[1]);
    }
}

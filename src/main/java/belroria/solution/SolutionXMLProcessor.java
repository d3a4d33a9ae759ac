/*
 * Saves a static HTML page for each solution by fetching it from a tutor web page and writing it
 * as index.html under the output base, the solution's path and its index. Given an id, it writes
 * just that one solution. Otherwise it walks every book title, picks the solutions created after
 * their PROCESSDATE or never processed, writes each one, and stamps PROCESSDATE to NOW() so later
 * runs skip them. A failure on one solution is printed and skipped. main prepares the sbhome
 * options and then runs the whole job from the constructor.
 */
package belroria.solution;

import belroria.BelroRiaException;
import belroria.SolutionManager;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetFromResultSet;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.util.SbMessage;
import sb.util.SbOptions;
import sb.util.SbUtilities;

public class SolutionXMLProcessor
{
    String[] _asTests;

    PreparedStatement _stmtUpdate;
    /**
     * The output root directory; each solution's directory is created beneath it.
     */
    String _fileBase;

    public SolutionXMLProcessor(String id, String base, String sDataSource) throws BelroRiaException
    {
        try
        {
            _fileBase = base;
            SbLogger.postMessage("Preparing ...", "process");

            // If a solution ID was provided as an option, then use it
            // Otherwise query the datasource for all IDs and process
            // Them on an individual basis
            if ((id != null) && (id.length() > 0))
            {
                // The single-id path opens no datasource and leaves PROCESSDATE untouched.
                writeOutFile(id);
            } else
            {
                DataSource source = DataSourceManager.getInstance()
                        .getDataSource(sDataSource);
                Connection connection = source.getConnection();
                try
                {
                _stmtUpdate = connection
                        .prepareStatement("UPDATE SOLUTIONS SET PROCESSDATE = NOW() WHERE PROBLEMINDEX = ?");
                // Counts only successful solutions, for the progress message below.
                int _count = 0;

                Statement stateBooks = connection.createStatement();
                ResultSet rsBooks = stateBooks
                        .executeQuery("SELECT BOOKTITLE,COUNT(*) as CNT FROM SOLUTIONS GROUP BY BOOKTITLE");
                SbRecordSet rsText = new SbRecordSetFromResultSet(rsBooks, "");

                for (int iText = 0; iText < rsText.getTotalRowCount(); iText++)
                {
                    String book = rsText.getRow(iText).getString("booktitle");
                        
                    SbLogger
                            .postMessage("Text: " + book + " solutions: "
                                    + rsText.getRow(iText).getColumnValue("cnt"),
                                    "process");

                    // A solution is picked again when it was created after its last processing, so
                    // edited or new rows are redone while unchanged rows are skipped.
                    PreparedStatement statIDS = connection
                            .prepareStatement("SELECT SOLUTIONS.PROBLEMINDEX FROM SOLUTIONS WHERE (CREATEDATE > PROCESSDATE OR PROCESSDATE IS NULL) "
                                    + "AND BOOKTITLE = ? ORDER BY PROBLEMINDEX");
                    statIDS.setString(1, book);
                    ResultSet rsIDS = statIDS.executeQuery();
                    SbRecordSet rsTests = new SbRecordSetFromResultSet(rsIDS, "");

                    for (int i = 0; i < rsTests.getTotalRowCount(); i++)
                    {
                        String sIndex = rsTests.getRow(i).getString("PROBLEMINDEX");

                        SbLogger.postMessage("Processing: " + sIndex, "process");
                        try
                        {
                            // The page is written before PROCESSDATE is stamped, so a failed write
                            // leaves the row unstamped and it is picked again next run.
                            writeOutFile(sIndex);                            
                            _stmtUpdate.setString(1, sIndex);
                            _stmtUpdate.executeUpdate();
                            _count++;
                            // For example, after the 200th success this posts "Processed: 200";
                            // the count runs across all books.
                            if ((_count % 100) == 0)
                            {
                                SbLogger.postMessage("Processed: " + _count, "process");
                            }
                        } catch (Exception e)
                        {
                            // Only the message is printed, and the loop moves on to the next
                            // index.
                            SbMessage.println("Error processing XML: " + e.getMessage());
                        }
                    }
                    // Per-book statement and results are closed before the next title is queried.
                    rsIDS.close();
                    statIDS.close();

                }
                rsBooks.close();
                stateBooks.close();
                // The update statement is shared by all books, so it is closed only after the
                // outer loop ends.
                _stmtUpdate.close();
                } finally
                {
                    connection.close();
                }
            }
        } catch (Exception ex)
        {
            throw new BelroRiaException(ex, "Error processing XML");
        }
    }

    private void writeOutFile(String sIndex) throws BelroRiaException
    {
        try
        {

            // The index is appended as-is to the query string of a fixed tutor page that uses
            // template_sample.
            String sUrl = "http://tutor-host.example/tutor2/tutor_static.jsp?template=template_sample&index="
                    + sIndex;
            long lngStart = System.currentTimeMillis();
            String sHTML = SbUtilities.getResourceFromWebServer(new URL(sUrl));
            long lngEnd = System.currentTimeMillis() - lngStart;
            Solution solution = SolutionManager.getSolution(sIndex);
            // For example, base "." with solution path "a/b" and index "42" gives "./a/b/42".
            String sSolutionPath = _fileBase + "/" + solution.getSolutionPath() + "/"
                    + sIndex;

            File file = new File(sSolutionPath);
            // mkdirs creates any missing parents; its boolean result is not checked, so an
            // existing directory is fine.
            file.mkdirs();
            System.out.println("Writing: " + file.getPath());
            // Each solution gets its own directory, and any earlier index.html there is
            // overwritten.
            file = new File(file, "index.html");
            FileWriter fw = new FileWriter(file);
            try
            {
                fw.write(sHTML);
                fw.flush();
            } finally
            {
                fw.close();
            }

        } catch (Exception e)
        {
            throw new BelroRiaException(e, "Error writing out solution");
        }
    }

    public static void main(String[] args)
    {
        try
        {
            SbUtilities.isStandAlone(true);
            SbUtilities.addOptions(args);

            String sSbHome = SbUtilities.getOption("-sbhome");
            if ((sSbHome != null) && (sSbHome.length() > 0))
            {
                sSbHome = SbUtilities.replaceSubString(sSbHome, "\\\\", "/");
                // Ensures a trailing slash, so "C:/sb" becomes "C:/sb/".
                if (sSbHome.charAt((sSbHome.length() - 1)) != '/')
                    sSbHome += "/";

                // A colon as the second character, as in a drive letter, turns the path into a
                // file URL such as "file:/C:/sb/".
                if (sSbHome.charAt(1) == ':')
                    sSbHome = "file:/" + sSbHome;
                System.setProperty("sbhome", sSbHome);
            }
            // The property is read back so a value set outside the -sbhome option is also used.
            sSbHome = System.getProperty("sbhome");
            if ((sSbHome != null) && (sSbHome.length() > 0))
                SbOptions.getNewInstance(sSbHome);
            else
                SbOptions.getNewInstance();

            try
            {
                SbLogger.addLogListener(new SbLoggerListenerImplVerbose("process"));

                // The id, output and datasource options are passed with "", "." and "Belroria"
                // alongside them; an empty id selects the walk over all books.
                new SolutionXMLProcessor(SbUtilities.getOption("", "id"), SbUtilities
                        .getOption(".", "output"), SbUtilities.getOption("Belroria",
                        "datasource"));

            } catch (Exception e)
            {
                // Processing errors are reported through SbMessage, while option-setup errors fall
                // to the outer stack trace.
                SbMessage.println(e, "Error");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}

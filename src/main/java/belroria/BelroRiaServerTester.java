/*
 * Drives HTTP load against the tutor web pages using problem indexes read from the SOLUTIONS
 * table. The constructor lists each book title with its solution count, fills _asTests with that
 * book's problem indexes and starts threads that request the problem index pages of every book.
 * runTest and runTest2 walk _asTests and fetch one tutor page per index. runTest2 also times each
 * fetch and inserts a row through the shared _stmtUpdate. doTest repeats runTest with a numbered
 * tag, main sets up options and a "testing" log listener before building a tester with one thread,
 * and buildRecordSetOfRandomSolutions samples problem indexes from TEST_ID_LOOKUP by ROWID.
 */
package belroria;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetByRow;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImpl;
import sb.server.SbDBConnection;
import sb.util.SbException;
import sb.util.SbFieldInfo;
import sb.util.SbMessage;
import sb.util.SbOptions;
import sb.util.SbTestImpl;
import sb.util.SbUtilities;

/**  Test BelroRiaServer
 * 
 *
 */
public class BelroRiaServerTester implements SbTestImpl {
    /** Array of tests */
    String _asTests[];

    /** update statement */
    PreparedStatement _stmtUpdate;
    
    /** Perform BelroRia server tests
     * 
     * @param sDataSource  The name of the BelroRia data source
     * @param iTestCount  Number of test threads to start
     * @throws SQLException  If a database error occurs
     * @throws SbException  If any other errors occur
     */ 
    public BelroRiaServerTester(String sDataSource, int iTestCount) throws SQLException, SbException {
        SbLogger.postMessage("Preparing tests ...", "testing");
        
        // Both lookups use the same name: source supplies the SbDBConnection for reading, and
        // sourceLocal supplies the JDBC connection that backs _stmtUpdate.
        DataSource source = DataSourceManager.getInstance().getDataSource(sDataSource);
        DataSource sourceLocal = DataSourceManager.getInstance().getDataSource(sDataSource);
        Connection c = sourceLocal.getConnection();
        
        // statement used to record test results
        _stmtUpdate = c.prepareStatement("INSERT INTO LOADTEST(PROBLEMINDEX, TAG, LENGTH, REQTIME)VALUES(?,?,?,?)");
        SbDBConnection conn = source.getSbDBConnection();
        
        // One row per book title, with its solution count in the CNT column.
        SbRecordSet rsText = conn.createRecordSet("", "SELECT BOOKTITLE,COUNT(*) as CNT FROM SOLUTIONS GROUP BY BOOKTITLE");
        
        // get original tests cases 
        for(int iText = 0; iText < rsText.getTotalRowCount(); iText++) {
            String sText = rsText.getRow(iText).getString("booktitle");
            Integer oiCount = SbUtilities.getInt(rsText.getRow(iText).getColumnValue("cnt"));
            SbMessage.println("Text: " + sText + " solutions: " + oiCount.intValue());

            
            // Single quotes in the title are doubled so it stays inside the SQL literal, e.g.
            // O'Hara becomes O''Hara.
            SbRecordSet rsTests = conn.createRecordSet("", "SELECT SOLUTIONS.PROBLEMINDEX FROM SOLUTIONS WHERE BOOKTITLE = '" + sText.replace("'", "''") + "' ORDER BY PROBLEMINDEX");
            // _asTests is replaced on every book, so once the loop ends it holds only the last
            // book's indexes.
            _asTests = new String[rsTests.getTotalRowCount()];
            for(int iRow = 0; iRow < _asTests.length; iRow++) {
                _asTests[iRow] = rsTests.getRow(iRow).getString("PROBLEMINDEX");
            } // end get individual tests
            
            // iTestCount is not reset per book, so threads start only during the first book's pass
            // and the counter ends at -1; the names count down, e.g. 2 gives "Starting test: 1"
            // then "Starting test: 0".
            while(iTestCount-- > 0) {
                String sName = "Starting test: " + iTestCount;
                Thread test = new Thread() { public void run() { SbMessage.println(sName); runTest(""); } };
                // The started thread runs runTestIndex over every title in rsText, so all threads
                // read the same record set.
                test = new Thread() { public void run() { SbMessage.println(sName); runTestIndex(rsText); } };
                test.start();
            }
        }
    }
    
    /** Run one iteration of all tests
     * 
     */
    private void runTest(String sTag) {
        SbLogger.postMessage("Starting solution tests", "testing");
        for(int i = 0; i < _asTests.length; i++) {
            // Progress is logged at indexes 0, 100, 200 and so on.
            if(i % 100 == 0) SbLogger.postMessage("Tested -> " + i, "testing");
            String sIndex = _asTests[i];
            String sUrl = "http://tutor.example/tutor2/tutor.jsp?userkey=testuser&index=" + sIndex;
            try {
                // The response body is thrown away; only a failed request is logged, with its URL,
                // and the loop goes on to the next index.
                SbUtilities.getResourceFromWebServer(new URL(sUrl));
            } catch(Exception e) {
                SbLogger.postMessage(sUrl + " -- > Error testing: " + e.getMessage(), "testing", e);
            }
        }
        SbLogger.postMessage("Complete", "testing");
    }
    
    /** Request the problem index pages of each book
      * 
      */
     private void runTestIndex(SbRecordSet rsText) {
         
         // A failure while reading the record set ends the whole walk, while a failure on a single
         // page is handled inside the loop.
         try {
             for(int i = 0; i < rsText.getTotalRowCount(); i++) {
                 String sIndex = rsText.getRow(i).getString("BOOKTITLE");
                 SbLogger.postMessage("Testing index for " + sIndex, "testing");

                 // Pages 1 through 499 are requested for each book.
                 for(int p = 1; p < 500; p++) {
                     String sUrl = "http://localhost:8080/home2/problemindex.jsp?booktitle=$BOOKTITLE:$PAGE";
                    // The placeholders are filled in order, so a title of 3-6 and page 2 give the
                    // query booktitle=3-6:2.
                    sUrl = SbUtilities.replaceSubString(sUrl, "$BOOKTITLE", sIndex);
                    sUrl = SbUtilities.replaceSubString(sUrl, "$PAGE", ""+ p);
                    try {
                      String sText = SbUtilities.getResourceFromWebServer(new URL(sUrl));
                      // An empty or null body is only logged, and the next page is still
                      // requested.
                      if(sText == null || sText.length() == 0) 
                          SbLogger.postMessage(sUrl + " --> Empty return string!", "testing");
                    } catch(Exception e) {
                      SbMessage.println("Error testing index: " + e.getMessage());
                    }
                 }
           }
            }
            catch(Exception ee) {
                SbMessage.println(ee, "Error");
            }
            SbLogger.postMessage("Complete!!", "testing");
    }

    /** Run one iteration of all tests
     * 
     */
    private void runTest2(String sTag) {
        

        for(int i = 0; i < _asTests.length; i++) {
            String sIndex = _asTests[i];
            String sUrl = "http://localhost:8080/staging/tutor2/tutor.jsp?userkey=admin&index=" + sIndex;
            try {
                SbMessage.println("Opening: " + sUrl);
                URL url = new URL(sUrl);
                // The timed span covers opening the stream and reading the whole body.
                long lngStart = System.currentTimeMillis();
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                String str;
                StringBuffer sb = new StringBuffer();
                while ((str = in.readLine()) != null) {
                    // readLine drops line terminators, so the length stored in LENGTH leaves out
                    // newlines.
                    sb.append(str);
                }
                in.close();
                long lngEnd = System.currentTimeMillis() - lngStart;

                // insert execute test results
                _stmtUpdate.setString(1, sIndex);
                _stmtUpdate.setString(2, sTag);
                _stmtUpdate.setInt(3, sb.length());
                _stmtUpdate.setLong(4, lngEnd);
                _stmtUpdate.execute();
                SbMessage.println(sTag + "\t" + sIndex + "\t" + lngEnd);
            } catch(Exception e) {
                SbMessage.println("Error testing: " + e.getMessage());
            }
        }
    }

    /**
     * Gives each run a distinct tag such as "Test 0", "Test 1", and keeps counting across calls on
     * the same instance.
     */
    int _testSequence = 0;
    public void doTest(Object out, String sFromGUI) throws SbException {
        int iTestCount = SbUtilities.getInt(sFromGUI);
        // A count of 0 still runs one pass.
        if(iTestCount == 0) iTestCount = 1;
        for(int iTest=0;iTest < iTestCount;iTest++) {
            runTest("Test " + _testSequence++);
        }
    }
    /**
     * Returns a one-column PROBLEMINDEX record set of up to iCount indexes chosen at random by
     * ROWID. A draw of 0, or a ROWID with no row, adds nothing, so the result can hold fewer than
     * iCount rows. Any failure is wrapped in a BelroRiaException, and only the prepared statement
     * is closed here.
     */
    public static SbRecordSet buildRecordSetOfRandomSolutions(int iCount) throws BelroRiaException {

        Statement statement = null;
        PreparedStatement prep = null;
        try {

            SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", "SELECT COUNT(*) FROM TEST_ID_LOOKUP");
            // The row count bounds the random ROWIDs drawn below.
            int iTotal = SbUtilities.getInt(rs.getRow(0).getColumnValue(0));

            // build an empty record set
            String sDef = "<Name=PROBLEMINDEX>";
            // The field definition gives an empty record set with the single column PROBLEMINDEX.
            rs = new SbRecordSetByRow(new SbFieldInfo(sDef));

            String sSQL = "SELECT PROBLEMINDEX FROM TEST_ID_LOOKUP WHERE ROWID = ?";
            // Prepared once and reused for every draw.
            prep = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection().prepareStatement(sSQL);

            while(iCount-- > 0) {
                int iIDToGet = SbUtilities.getRandomNumber(iTotal);
                if(iIDToGet > 0) {
                    prep.setInt(1, iIDToGet);
                    ResultSet result = prep.executeQuery();
                    if(result.next()) {
                        String sID = result.getString(1);
                        SbRecordSetRow row = new SbRecordSetRow(rs);
                        row.setColumnValue(0, sID);
                        rs.addRow(row);

                    }
                }
            }
            return rs;
        } catch(Exception e) {
            throw new BelroRiaException(e, "Error");
        }
        finally {
            // Close errors are ignored so they cannot hide the result or the first exception.
            if(prep != null) {
                try {
                    prep.close();
                } catch(Exception ee) {}
            }
        }

    }
    /**
     * @param as
     */
    public static void main(String[] as) {
        try {
            SbUtilities.isStandAlone(true);
            
            SbUtilities.addOptions(as);
            
            String sSbHome = SbUtilities.getOption("-sbhome");
            if(sSbHome != null && sSbHome.length() > 0) {
                // Doubled backslashes in the option become forward slashes, e.g. C:\\sb becomes
                // C:/sb.
                sSbHome = SbUtilities.replaceSubString(sSbHome, "\\\\", "/");
                System.setProperty("sbhome", sSbHome);
            }
            
            // Read back from the system property, so a value given with -Dsbhome is used when the
            // option is absent.
            sSbHome = System.getProperty("sbhome");
            if (sSbHome != null && sSbHome.length() > 0)
                SbOptions.getNewInstance(sSbHome);
            else
                SbOptions.getNewInstance();

            // Existing listeners are cleared so that only "testing" messages reach the console
            // listener added next.
            SbLogger.getInstance().removeAllListeners();
            SbLogger.addLogListener(new SbLoggerListenerImpl("testing"));

            try {
                // Runs against the "Belroria" data source with one test thread; errors from setup
                // are shown in a message box.
                new BelroRiaServerTester("Belroria", 1);
            } catch(Exception e) {
                SbMessage.showMessageBox(e, "Error");
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}

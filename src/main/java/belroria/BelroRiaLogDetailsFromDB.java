/*
 * Loads the tab-separated log file into a HOTMATHLOG table and turns its login rows into a pivot
 * record set of logins per day and user. The constructor first rebuilds the tables through
 * readLogFileIntoDatbase, then runs three grouped queries against them. Distinct dates give the
 * rows, users give the columns, and per date-and-user counts fill the cells. The static loader
 * drops and recreates HOTMATHLOG and HOTMATHLOG_SOLUTIONS on every run, so each run replaces
 * earlier data, and getDetailRecordSet hands out the finished pivot.
 */
package belroria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetByRow;
import sb.client.data.SbRecordSetFromVectorRows;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.logger.SbLogger;
import sb.server.SbQuery;
import sb.util.SbException;
import sb.util.SbFieldInfo;
import sb.util.SbFile;
import sb.util.SbMessage;
import sb.util.SbStringList;
import sb.util.SbUtilities;

/** This class reads the belroria_log.txt file into the database and builds
 *  a summary of logins per date and user.
 */
public class BelroRiaLogDetailsFromDB extends BelroRiaLogDetails {

    List _listDates = new ArrayList();
    List _listUsers = new ArrayList();
    
    /**
     * Holds one row per date, with DATE, one column per user and Total; cells hold text or the
     * LOGINS value the query returned.
     */
    SbRecordSet _rsPivotData;    
    
    public BelroRiaLogDetailsFromDB() throws SbException {
        try {

            // Every construction reloads the whole file, so the pivot reflects the file as it is
            // now.
            readLogFileIntoDatbase();

            /**
             *    TYPE|VARCHAR(25)
             *    MESSAGE|VARCHAR(100)
             *    USERNAME|VARCHAR(25)
             *    MESSAGEDATE|DATETIME
             */

            // get login counts per date and user, ordered by date
            String sQuery = "select " +
                    " DATE_FORMAT(MESSAGEDATE, '%m/%d/%Y (%W, %M %D)') AS MDATE, USERNAME, COUNT(*) AS LOGINS";
            sQuery += " FROM HOTMATHLOG";
            sQuery += " WHERE HOTMATHLOG.TYPE = 'L'";
            sQuery += " GROUP BY MDATE, USERNAME";
            // MDATE is formatted text that starts with the month, so this sorts as text: month,
            // then day, then year.
            sQuery += " ORDER BY MDATE, USERNAME";

            // Each row here becomes one pivot column, named by the user name.
            String sQueryUsers = "select USERNAME, COUNT(*) FROM HOTMATHLOG WHERE TYPE = 'L' GROUP BY USERNAME";

            // Each distinct formatted date becomes one pivot row, in whatever order this unordered
            // query returns.
            String sQueryDates = "select DISTINCT DATE_FORMAT(MESSAGEDATE, '%m/%d/%Y (%W, %M %D)') AS MDATE FROM HOTMATHLOG WHERE TYPE = 'L'";

            DataSource source = DataSourceManager.getInstance().getDataSource(
                    BelroRiaProperties.getInstance().getDataSource());
            SbRecordSet rsDates = source.getSbDBConnection().createRecordSet(
                    "junk", sQueryDates);
            SbRecordSet rsData = source.getSbDBConnection().createRecordSet(
                    "junk2", sQuery);
            SbRecordSet rsUsers = source.getSbDBConnection().createRecordSet(
                    "junk3", sQueryUsers);

            /**
             *    DATE|TextField|
             *    iuser1|TextField|
             *    iuser2|TextField|
             *    ...
             *    Total|TextField|    
             */ 

            Hashtable ht = new Hashtable();
            String sDef = "<NAME=DATE|Type=TextField>";
            for (int iUser = 0; iUser < rsUsers.getTotalRowCount(); iUser++)
                sDef += "<Name=" + rsUsers.getRow(iUser).getString("USERNAME") + "|Type=TextField>";
            sDef += "<Name=Total|Type=TextField>";
            
            // The definition string sets the columns, so users u1 and u2 give DATE, u1, u2, Total.
            _rsPivotData = new SbRecordSetByRow(new SbFieldInfo(sDef));
            for (int iDate = 0; iDate < rsDates.getTotalRowCount(); iDate++) {
                String sDate = rsDates.getRow(iDate).getString("MDATE");
                // ht holds the current MDATE and, in the inner loop, USERNAME; getAllRows uses
                // these as the keys to match against rsData.
                ht.put("MDATE", sDate);
                SbRecordSetRow rowReturn = new SbRecordSetRow(_rsPivotData);
                rowReturn.setColumnValue("DATE", sDate);
                
                int iTotal = 0;
                
                // now find data for each dates row.
                for (int iUser = 0; iUser < rsUsers.getTotalRowCount(); iUser++) {
                    String sUser = rsUsers.getRow(iUser).getString("USERNAME");
                    ht.put("USERNAME", sUser);

                    SbRecordSetFromVectorRows rowsVec = new SbRecordSetFromVectorRows(
                            rsData, rsData.getAllRows(ht));
                    // The data query groups by date and user, so a match is a single row; no match
                    // means the user had no logins that day, and the cell gets "0".
                    if (rowsVec.getTotalRowCount() > 0) {
                        Object oLogins = rowsVec.getRow(0).getColumnValue("LOGINS");
                        iTotal += SbUtilities.getInt(oLogins);
                        rowReturn.setColumnValue(sUser, oLogins);
                    } else {
                        rowReturn.setColumnValue(sUser, "0");
                    }
                }
                // For example, if u1 has 3 logins and u2 has none on a date, the cells are 3 and
                // "0" and Total is "3".
                rowReturn.setColumnValue("Total", "" + iTotal);
                _rsPivotData.addRow(rowReturn);
            }

        } catch (Exception e) {
            // Errors are only logged, so _rsPivotData may be null or hold only the rows added
            // before the failure.
            SbMessage.println(e, "Error getting stats from database");
        }
    }
    
    /**
     * Uses the configured data source, with belroria_log.txt as a relative path.
     */
    static public void readLogFileIntoDatbase() throws SbException {       
        DataSource source = DataSourceManager.getInstance().getDataSource(
                BelroRiaProperties.getInstance().getDataSource());
        String sLogFile = "belroria_log.txt";        
        readLogFileIntoDatbase(source, sLogFile);
    }
    
    static public void readLogFileIntoDatbase(DataSource source, String sLogFile) throws SbException {       
        Connection connection = null;
        PreparedStatement psInsert = null;
        try {
            
            SbLogger.postMessage("Reading log file '" + sLogFile + "' into datasource; " + source.getName(), "logfile");
            
            SbQuery query = source.getSbDBConnection().createQuery("log");
            String sCreate = "CREATE TABLE HOTMATHLOG(TYPE VARCHAR(25), MESSAGE VARCHAR(100), USERNAME VARCHAR(25), MESSAGEDATE DATETIME)";
            try {
                // A failure here is ignored because the table may not exist yet.
                query.executeUpdate("DROP TABLE HOTMATHLOG");
            } catch (Exception e) {
            }
            try {
                // Unlike the DROP, a failed CREATE aborts the load.
                query.executeUpdate(sCreate);
            } catch (Exception exeCreate) {
                throw new BelroRiaException(exeCreate, "There was a problem creating BelroRiaLog: "
                        + exeCreate.getMessage());
            }
            query.executeUpdate("DELETE FROM HOTMATHLOG");

            // fill table
            connection = source.getConnection();
            String sInsert = "INSERT INTO HOTMATHLOG(TYPE, MESSAGE, USERNAME, MESSAGEDATE)"
                    + "VALUES(?, ?, ?, ?)";
            psInsert = connection.prepareStatement(sInsert);

            // each log line holds TYPE, MESSAGE, USERNAME and date, separated by tabs
            SbLogger.postMessage("Reading Belroria log file: " + sLogFile);
            SbStringList sblLog = new SbFile(sLogFile).getFileContents();
            // This is the same pattern BelroRiaLogDetailsFixup writes.
            SimpleDateFormat _formatParse = new SimpleDateFormat(
                    "yyyy-M-d HH:mm:ss");
            int iCnt = 0;
            while (sblLog.isMore()) {
                String sV = sblLog.getNext();
                String sT = SbUtilities.getToken(sV, TYPE, "\t");
                String sU = SbUtilities.getToken(sV, USER, "\t");
                String sMsg = SbUtilities.getToken(sV, MESSAGE, "\t");
                String sDate = SbUtilities.getToken(sV, LOGDATE, "\t");

                Date date = null;
                try {
                    date = _formatParse.parse(sDate);
                } catch (Exception e) {
                    // A line whose date does not parse is stored with the current time instead of
                    // being dropped.
                    date = new Date();
                }

                psInsert.setString(1, sT);
                psInsert.setString(2, sMsg);
                psInsert.setString(3, sU);

                psInsert.setDate(4, new java.sql.Date(date.getTime()));

                try {
                    psInsert.execute();
                } catch (SQLException se) {
                    // A failed insert is logged, and the loop moves on to the next line.
                    SbMessage.println("Error inserting into BelroRiaLog: "
                            + se.getMessage());
                }

                iCnt++;
                // Progress is posted at every thousandth line: 1000, 2000 and so on.
                if ((iCnt % 1000) == 0)
                    SbLogger.postMessage("Reading logfile -> Processed: "
                            + iCnt, "logfile");
            }

            // one row per SOLUTION line, so a solution viewed twice stands twice
            sCreate = "CREATE TABLE HOTMATHLOG_SOLUTIONS(PROBLEMINDEX VARCHAR(50))";
            query = source.getSbDBConnection().createQuery("log2");
            try {
                query.executeUpdate("DROP TABLE HOTMATHLOG_SOLUTIONS");
            } catch (Exception e) {
            }
            // Creation and the copy of TYPE 'SOLUTION' rows share one try, so a failure of either
            // aborts with BelroRiaException.
            try {
                query.executeUpdate(sCreate);
                sCreate = "INSERT INTO HOTMATHLOG_SOLUTIONS "
                        + "SELECT MESSAGE AS PROBLEMINDEX FROM "
                        + "   HOTMATHLOG WHERE TYPE = 'SOLUTION'";
                query.executeUpdate(sCreate);
            } catch (Exception exeCreate) {
                throw new BelroRiaException(exeCreate,
                        "There was a problem creating HOTMATHLOG_SOLUTIONS: "
                                + exeCreate.getMessage());
            }
            // The count is the number of lines in the file, including any whose insert failed.
            SbLogger.postMessage("Belroria log file has been read into database (records: " + sblLog.getCount() + ")", "logfile");
        } catch (Exception e) {
            // Every failure above, including the BelroRiaException thrown for the tables, reaches
            // the caller wrapped in SbException.
            throw new SbException(e, "Error reading in log file: " + e.getMessage());
        } finally {
            // The statement closes before its connection, and each close is guarded on its own, so
            // one failing close does not skip the other.
            try {
                if (psInsert != null)
                    psInsert.close();
            } catch (SQLException e) {
            }
            try {
                if (connection != null)
                    connection.close();
            } catch (SQLException e) {
            }
        }
    }   
    
    /**
     * Returns null if the constructor failed before the pivot was created.
     */
    public SbRecordSet getDetailRecordSet() {
        return _rsPivotData;
    }
 
    public static void main(String as[]) {
        try {
            new BelroRiaLogDetailsFromDB();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    
}

/*
 * Scheduled job that rebuilds a HOTMATHLOG table from a tab-separated log file, then mails a
 * per-date count of SOLUTION entries as an HTML table. handleEvent looks up the configured data
 * source and calls readLogFileIntoDatbase to drop, recreate and refill the table. It then queries
 * that table and sends the result. The reload must run first because the summary reads only that
 * table. readLogFileIntoDatbase is static and takes its data source as a parameter, so it does not
 * rely on the _source field.
 */
package belroria.action;

import belroria.BelroRiaProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.client.data.SbRecordSetToHTML;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.mail.SbMailManager;
import sb.server.SbQuery;
import sb.timer.TimerAction;
import sb.timer.TimerEvent;
import sb.util.SbException;
import sb.util.SbFile;
import sb.util.SbMessage;
import sb.util.SbStringList;
import sb.util.SbUtilities;

public class BelroriaStats implements TimerAction {

  String _sMessage;
  String _sErrorMessage;
  SbRecordSetRow _rowProcess;

  /**
   * Field positions passed to SbUtilities.getToken to pick the type, message, user and date parts
   * of one tab-separated log line.
   */
  static final int TYPE = 1;
  static final int MESSAGE = 2;
  static final int USER = 3;
  static final int LOGDATE = 4;

  DataSource _source;

  /**
   * @param te Enent being processed
   *
   */
  public void handleEvent(TimerEvent te)
    throws SbException {
    try {
      String sDataSource = BelroRiaProperties.getInstance().getDataSource();
      _source = DataSourceManager.getInstance().getDataSource(sDataSource);
      readLogFileIntoDatbase(_source);
      // Counts SOLUTION rows for each distinct MESSAGEDATE value, newest first, using only the
      // rows just reloaded.
      String sQuery = "SELECT MESSAGEDATE, COUNT(*) AS CNT " +
          "FROM HOTMATHLOG " +
          "WHERE TYPE='SOLUTION'" +
          "GROUP BY MESSAGEDATE ORDER BY MESSAGEDATE DESC"
          ;
      SbRecordSet rs = _source.getSbDBConnection().createRecordSet("", sQuery);
      String sHTML = SbRecordSetToHTML.toHTMLTransform(rs, sQuery);
      String[] asTo = {"stats@mail.example"};
      SbMailManager.getInstance().sendMessage("HM Info", sHTML, asTo,
          SbMailManager.getInstance().getFrom());
    }
    catch (Exception e) {
      throw new SbException(e, "Error while checking subscribers");
    }
  }

  public void setMessage(String sMsg) {
    _sMessage = sMsg;
  }

  public String getMessage() {
    return _sMessage;
  }

  public String getTransferPage() {
    return null;
  }

  /**
   * Read in the log file into the database from the configuration file
   * specified in BelroRia properties.
   *
   * From this it is possible to get solution stats.
   *
   */
  public static void readLogFileIntoDatbase(DataSource source) throws SbException {
    try {
      SbQuery query = source.getSbDBConnection().createQuery("log");
      String sCreate = "CREATE TABLE HOTMATHLOG(TYPE VARCHAR(25)," +
          " MESSAGE VARCHAR(100), USERNAME VARCHAR(25), MESSAGEDATE DATETIME)";

      // First:  drop the table (and ignore errors)
      try {
        // On a first run the table does not exist yet, so this drop fails, which is why its error
        // is swallowed.
        query.executeUpdate("DROP TABLE HOTMATHLOG");
      }
      catch (Exception e) {
      }

      // Create the table
      try {
        // Unlike the drop, a failed create aborts the whole load, wrapped with the driver's
        // message.
        query.executeUpdate(sCreate);
      }
      catch (Exception exeCreate) {
        throw new SbException(exeCreate,
            "There was a problem creating BelroRiaLog: " + exeCreate.getMessage());
      }

      // Delete all records (just in case the table could not be recreated)
      query.executeUpdate("DELETE FROM HOTMATHLOG");

      String sPathToLog = BelroRiaProperties.getInstance().getBelroRiaHome() +
          "/etc/belroria_log.txt";

      // Prepare the insert statement for inserting log file items
      Connection connection = source.getConnection();
      PreparedStatement psInsert = null;
      try {
      String sInsert = "INSERT INTO HOTMATHLOG(TYPE, MESSAGE, USERNAME, MESSAGEDATE)" +
          "VALUES(?, ?, ?, ?)";
      psInsert = connection.prepareStatement(sInsert);

      String sLogFile = BelroRiaProperties.getInstance().getBelroRiaHome() +
          "/etc/belroria_log.txt";
      SbMessage.println("Reading Belroria log file: " + sLogFile);
      // The whole log is read into memory first and then walked line by line with isMore and
      // getNext.
      SbStringList sblLog = new SbFile(sLogFile).getFileContents();

      // Date is stored in file in format: yyyy-M-d HH:mm:ss
      SimpleDateFormat _formatParse = new SimpleDateFormat("yyyy-M-d HH:mm:ss");

      int iCnt = 0;
      while (sblLog.isMore()) {
        String sV = sblLog.getNext();
        String sT = SbUtilities.getToken(sV, TYPE, "\t");
        String sU = SbUtilities.getToken(sV, USER, "\t");
        String sMsg = SbUtilities.getToken(sV, MESSAGE, "\t");
        String sDate = SbUtilities.getToken(sV, LOGDATE, "\t");
        // A date field that is missing or does not parse falls back to the current time, so the
        // line is still inserted rather than skipped.
        Date date = null;
        try {
          date = _formatParse.parse(sDate);
        }
        catch (Exception e) {
          date = new Date();
        }

        psInsert.setString(1, sT);
        psInsert.setString(2, sMsg);
        psInsert.setString(3, sU);
        psInsert.setDate(4,
            new java.sql.Date(date.getTime()));
        try {
          psInsert.execute();
        }
        catch (SQLException se) {
          // Insert errors are printed per line and the loop goes on, so one bad row does not stop
          // the load; iCnt still counts that line.
          SbMessage.println("Error inserting into BelroRiaLog: " + se.getMessage());
        }

        iCnt++;
        // Prints progress after every 1000 lines read, for example at 1000, 2000 and 3000.
        if (iCnt % 1000 == 0) {
          SbMessage.println("Processed: " + iCnt);
        }
      }

      SbMessage.println("Belroria log file has been read into database (records: " +
                        sblLog.getCount() + ")");
      }
      finally {
        // The statement and connection are closed whether or not the read loop finished.
        if (psInsert != null) {
          psInsert.close();
        }
        connection.close();
      }
    }
    catch (Exception e) {
      throw new SbException(e,
                            "Error reading in log file: " + e.getMessage());
    }
  }

  public static void main(String[] args) {
    try {
      // handleEvent never reads its event argument, so a null event is enough for a manual run.
      new BelroriaStats().handleEvent(null);
    }
    catch (Exception e) {
      SbMessage.showMessageBox(e, "Error");
    }
  }

}

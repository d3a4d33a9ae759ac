/*
 * Scheduled job that scans every subscriber, derives the views and days left from the membership
 * type and start date, and emails an expiry warning to those close to running out. handleEvent
 * loads all subscribers and opens one JDBC connection into _connection. It calls
 * sendEmailToUser_Expiring for each subscriber that qualifies, and that method needs _connection
 * open, so it works only inside that loop. Each warning sent is recorded in
 * HOTMATHSUBSCRIBERS_EMAILS so the same subject reaches a user only once. Errors while sending are
 * logged, not thrown.
 */
package belroria.action;

import belroria.BelroRiaProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetFromResultSet;
import sb.client.data.SbRecordSetRow;
import sb.client.data.SbRecordSetToXML;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImpl;
import sb.mail.SbMailManager;
import sb.timer.TimerAction;
import sb.timer.TimerEvent;
import sb.util.SbException;
import sb.util.SbFile;
import sb.util.SbUtilities;

public class CheckSubscribers implements TimerAction {

	String _sMessage;
	String _sErrorMessage;
	SbRecordSetRow _rowProcess;
	/**
	 * MEMBEREND text in yyyy-MM-dd form is parsed with _dateFormatIn and rendered with
	 * _dateFormatOut as day, short month name and year for the email.
	 */
	SimpleDateFormat _dateFormatOut = new SimpleDateFormat("d MMM, yyyy");
	SimpleDateFormat _dateFormatIn = new SimpleDateFormat("yyyy-MM-dd");
	DataSource _source;
	/**
	 * Opened in handleEvent and shared with sendEmailToUser_Expiring for the once-only check and
	 * the record insert; handleEvent closes it in its finally block.
	 */
	Connection _connection;

	/**
	 * Warn subscribers whose subscription is about to expire
	 * or who are running out of views.
	 *
	 * @param te Event being processed
	 *
	 */
	public void handleEvent(TimerEvent te)
		throws SbException {
		try {
			_source = DataSourceManager.getInstance().getDataSource("Belroria");
			
			// A subscriber is warned when fewer than 15 views or fewer than 7 days remain.
			int MIN_DAYSLEFT = 7;
			int MIN_SOLSLEFT = 15;
			// Each membership unit grants 450 views and one month: MEMBERTYPE 2 gives MAXVIEW 900,
			// so a VIEWCOUNT of 890 leaves 10 views, and MEMBEREND falls two months after
			// MEMBERSTART; DAYSLEFT is the whole days from today to that end.
			String sQuery = "SELECT USERID, EMAIL,MEMBERTYPE,VIEWCOUNT" +
					", (MEMBERTYPE * 450) as MAXVIEW" +
					", (MEMBERTYPE * 450) - VIEWCOUNT AS VIEWSLEFT" +
					",date_add(MEMBERSTART, interval MEMBERTYPE month) AS MEMBEREND" +
					", MEMBERSTART" +
					", TO_DAYS(NOW()) - TO_DAYS(MEMBERSTART) AS MEMBERDAYS" +
					", TO_DAYS(date_add(MEMBERSTART, interval MEMBERTYPE month)) - TO_DAYS(NOW())  as DAYSLEFT" +
					", UPDATEDATE" +
					", CREATEDATE" +
					", COMMENTS FROM HOTMATHSUBSCRIBERS";
			SbRecordSet rs = _source.getSbDBConnection().createRecordSet("", sQuery);
			_connection = _source.getConnection();
			for(int iSub=0;iSub < rs.getTotalRowCount();iSub++) {
				SbRecordSetRow row = rs.getRow(iSub);
				int iViewsLeft = SbUtilities.getInt(row.getColumnValue("VIEWSLEFT"));
				int iDaysLeft = SbUtilities.getInt(row.getColumnValue("DAYSLEFT"));
				// Zero or negative values are excluded, so subscribers already expired or out of
				// views get no warning; either condition alone is enough, for example 10 views
				// left with 200 days left still qualifies.
				if((iViewsLeft > 0 && iViewsLeft < MIN_SOLSLEFT) ||
					(iDaysLeft > 0 && iDaysLeft < MIN_DAYSLEFT)) {
						// A MEMBEREND that does not parse throws here, outside the per-user try,
						// and ends the whole scan through the outer catch.
						String sEndDate = row.getString("MEMBEREND"); // yyyy-MM-dd
						Date dateIn = _dateFormatIn.parse(sEndDate);
						sEndDate = _dateFormatOut.format(dateIn);
						sendEmailToUser_Expiring(row.getString("USERID"),
																		 row.getString("EMAIL"),
																		 sEndDate,
																		 iDaysLeft,
																		 iViewsLeft);
				}
			}
		}
		catch(Exception e) {
			throw new SbException(e, "Error while checking subscribers");
		}
		finally {
			// Closing in finally releases the connection even when the scan throws part way; close
			// errors are ignored.
			if(_connection != null) {
				try { _connection.close(); } catch(Exception e) {}
			}
		}

		// Reached only after a successful scan, since the catch rethrows.
		SbLogger.postMessage("CheckSubscribers complete!", "belroria");
	}

	/**
	 * Sends the tooMany.txt text unchanged to one address and logs it; any error is logged instead
	 * of thrown.
	 */
	private void sendEmailToUser_TooManySolutions(String sUser, String sEmail,
																								int iDaysLeft,
																								int iSolsLeft) {
		try {
			String sEmailFile = BelroRiaProperties.getInstance().getBelroRiaHome() +
													"/etc/tooMany.txt";
			String sRawEmail = new SbFile(sEmailFile).getFileContents().toString("\n");
			String sFrom = "admin@mail.example";
			SbMailManager.getInstance().sendMessage("Belroria Subscription:  running out of views",
																							sRawEmail, sEmail, sFrom, "text/plain");
			SbLogger.postMessage("Subscription warning: too many solutions -> " + sEmail, "belroria");
		}
		catch(Exception e) {
			SbLogger.postMessage("Error notifing subscriber of too many solutions", "belroria", e);
		}
	}



	private void sendEmailToUser_Expiring(String sUser, String sEmail,
																			String sEndDate, int iDaysLeft,
																			int iSolsLeft) {
		try {
			String sEmailFile = BelroRiaProperties.getInstance().getBelroRiaHome() +
													"/etc/expireSoon.txt";
			String sEmailText = new SbFile(sEmailFile).getFileContents().toString("\n");
			Hashtable ht = new Hashtable();
			ht.put("enddate", sEndDate);
			ht.put("viewsleft", Integer.toString(iSolsLeft));
			// The enddate and viewsleft tokens in the expireSoon.txt template are filled in here;
			// iDaysLeft appears only in the log line.
			sEmailText = SbUtilities.replaceTokens(sEmailText, ht);

			String[] asEmail = {sEmail};

			String sSubject = "Belroria Subscription:  expiring soon";
			// only send this warning once per subscriber
			String sSQL = "select 'x' from HOTMATHSUBSCRIBERS_EMAILS where MEMBERKEY = ?";
			sSQL += " and SUBJECT = ?";
			PreparedStatement stmt = _connection.prepareStatement(sSQL);
			stmt.setString(1, sUser);
			stmt.setString(2, sSubject);
			SbRecordSet rs = new SbRecordSetFromResultSet(stmt.executeQuery(), "");
			// An empty result means no warning with this subject is recorded for this user yet, so
			// only then is the mail sent and a row with today's date inserted.
			if(rs.getTotalRowCount() == 0) {
				SbMailManager.getInstance().sendMessage(sSubject,
																								sEmailText, asEmail, "admin@mail.example", "text/plain");
				SbLogger.postMessage("Subscription warning: subscription expiring in '" + 	iDaysLeft + "',  " +
														 iSolsLeft + " views left -> " + sEmail, "belroria");
				sSQL = "INSERT INTO HOTMATHSUBSCRIBERS_EMAILS(MEMBERKEY, SUBJECT, SEND_DATE)";
				sSQL += " VALUES(?, ?, ?)";
				PreparedStatement prep = _connection.prepareStatement(sSQL);
				prep.setString(1, sUser);
				prep.setString(2, sSubject);
				prep.setDate(3, new java.sql.Date(new Date().getTime()));
				prep.execute();
			}
		}
		catch(Exception e) {
			SbLogger.postMessage("Error notifing subscriber", "belroria", e);
		}
	}




	public void setMessage(String sMsg) {
		_sMessage = sMsg;
	}

	public String getMessage() {
		return _sMessage;
	}


	/**
	 * Stores an XML rendering of the SOLUTIONS row count in _sMessage; errors are only logged.
	 */
	public void test(DataSource source) {
		try {
			_sMessage = SbRecordSetToXML.toXML(
					source.getSbDBConnection().createRecordSet("", "SELECT COUNT(*) FROM SOLUTIONS"));
		}
		catch(Exception e) {
			SbLogger.postMessage("error testing source", "error", e);
		}
	}


	public String getTransferPage() {
		return null;
	}
	


  public static void main(String[] args) {
		try {
			// Registers a log listener and switches the utilities to stand-alone mode before one
			// run; handleEvent does not read its event, so null is passed.
			SbLogger.addLogListener(new SbLoggerListenerImpl(null));

			SbUtilities.isStandAlone(true);
			CheckSubscribers cs = new CheckSubscribers();
		  cs.handleEvent(null);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
  }


}

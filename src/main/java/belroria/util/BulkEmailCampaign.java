/*
 * Stores and sends a bulk email campaign held in EMAIL_CAMPAIGN (the campaign's subject, text and
 * sender) and EMAIL_CAMPAIGN_ADDRESSES (one row per recipient). createBulkEmailCampaign wipes both
 * tables for the id, inserts the campaign row and returns an instance loaded by the cid
 * constructor. That constructor reads the campaign fields and takes a snapshot of the still unsent
 * addresses. addEntry adds recipients under the loaded id, and sendEmails mails the snapshot and
 * records each address's outcome. main sends one campaign named by -campaign=ID.
 */
package belroria.util;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.mail.SbMailManager;
import sb.server.SbDBConnection;
import sb.util.SbUtilities;

public class BulkEmailCampaign {
	
	/**
	 * Campaign-level values from the EMAIL_CAMPAIGN row; the text and subject are defaults that a
	 * recipient row overrides when its own value is non-empty.
	 */
	String _email_text;
	String _email_subject;
	String _email_from;
	/**
	 * Campaign id used by addEntry and by the sent-status update; it stays null after the
	 * no-argument constructor.
	 */
	String _campaign;
	
	/**
	 * Unsent rows read once in the constructor; rows added later through addEntry are not in this
	 * snapshot and are not sent by this instance.
	 */
	SbRecordSet _rsAddresses;
	
	public static BulkEmailCampaign createBulkEmailCampaign(String cid, String description, String subjectText, String emailText) throws BelroRiaException {
		Connection conn= null;
		
		try {
			conn = HMConnectionPool.getConnection();
			// Clearing both tables first makes the call repeatable: reusing an id starts the
			// campaign over with no recipients.
			PreparedStatement del = conn.prepareStatement("delete from EMAIL_CAMPAIGN where campaign = ?");
			del.setString(1, cid);
			del.executeUpdate();
			del = conn.prepareStatement("delete from EMAIL_CAMPAIGN_ADDRESSES where campaign = ?");
			del.setString(1, cid);
			del.executeUpdate();
			
			// Create the campaign
			PreparedStatement stmt = conn.prepareStatement(
					"insert into EMAIL_CAMPAIGN(campaign, email_subject, email_text, description)values(?,?,?,?)");
			
			stmt.setString(1, cid);
			stmt.setString(2, subjectText);
			stmt.setString(3, emailText);
			stmt.setString(4, description);
			
			int result = stmt.executeUpdate();
			
			if(result != 1) {
				throw new BelroRiaException("entry could not be created for '" + cid + "'");
			}
			// The addresses were just deleted, so the returned object has nothing to send;
			// recipients added through addEntry go out from a later instance built with the same
			// id.
			return new BulkEmailCampaign(cid);
			
		}
		catch (BelroRiaException hme) {
			throw hme;
		}
		catch(Exception e) {
			throw new BelroRiaException(e, "Error adding entry");	
		}
		finally {
			// The empty catch also absorbs the failure of closing when getConnection threw and
			// conn is still null.
			try { conn.close(); } catch(Exception e ) {}
		}
	}

	public BulkEmailCampaign() {}
	
	/** Returns a Bulk Email Campaign object that 
	 * includes the email campaign 'cid'
	 * 
	 * @param cid
	 * @throws BelroRiaException
	 */
	public BulkEmailCampaign(String cid) throws BelroRiaException {		
	    
		try {
			DataSource source = BelroRiaProperties.getInstance().getDataSourceObject();		
			SbDBConnection sbconn = source.getSbDBConnection();

			// The record-set queries below are built as strings, so the id is embedded as an
			// escaped literal.
			String cidLiteral = quoteLiteral(cid);
			SbRecordSet rsCampaign = sbconn.createRecordSet("", "select * from EMAIL_CAMPAIGN where campaign = " + cidLiteral);
			if(rsCampaign.getTotalRowCount() == 0) {
				throw new BelroRiaException("No such campaign '" + cid + "'");
			}
			SbRecordSetRow rowCampaign = rsCampaign.getRow(0);
			
			/* get the unsent addresses for the campaign */
			String sql =   "select * from EMAIL_CAMPAIGN_ADDRESSES " +
			             " WHERE CAMPAIGN = " + cidLiteral +
			             " AND (is_sent = 0 OR is_sent is null)" +
			             " ORDER BY address";
			
			// Rows whose is_sent is 0 or NULL count as unsent, so addresses that failed in an
			// earlier run are retried.
			_rsAddresses = sbconn.createRecordSet("", sql);
			
			_campaign = rowCampaign.getString("campaign");
			_email_text = rowCampaign.getString("email_text");
			_email_subject = rowCampaign.getString("email_subject");
			_email_from = rowCampaign.getString("email_from");
		}
		catch (BelroRiaException hme) {
			throw hme;
		}
		catch(Exception e) {
			throw new BelroRiaException(e, "Error during email campaign creation");
		}
	}
	
	public void sendEmails() throws BelroRiaException {
		sendEmails(_rsAddresses);
	}
	
	/**
	 * Doubles each backslash and single quote, then wraps the value in quotes: O'Brien becomes
	 * 'O''Brien'. String.valueOf turns a null into the text null.
	 */
	private static String quoteLiteral(String value) {
		String s = String.valueOf(value);
		return "'" + s.replace("\\", "\\\\").replace("'", "''") + "'";
	}
	
	/**
	 * For each snapshot row, picks the text and subject, chooses a MIME type, sends the message,
	 * then writes is_sent and a message back to that row. A mail failure only marks its own row; a
	 * database failure ends the loop and is rethrown.
	 */
	private void sendEmails(SbRecordSet rsAddresses) throws BelroRiaException {
		Connection conn = null;
		try {
			conn = HMConnectionPool.getConnection();			
			PreparedStatement ps = conn.prepareStatement(
					"update EMAIL_CAMPAIGN_ADDRESSES" +
					" SET sent_date = now(),is_sent = ?, MESSAGE = ? " +
					" WHERE CAMPAIGN = ? AND ADDRESS = ?");
			int t = rsAddresses.getTotalRowCount();
			for(int r=0;r < t;r++) {
				SbRecordSetRow row = rsAddresses.getRow(r);
				String address = row.getString("address");
				/*
				 * if email_text and/or subject is null, default to campaign
				 */
				String emailText = row.getString("email_text");
				String msg = "";
				int is_sent = 0;
				if(emailText == null || emailText.length() == 0) {
					emailText = _email_text;
				}
				String emailSubject = row.getString("email_subject");
				if(emailSubject == null || emailSubject.length() == 0) {
					emailSubject = _email_subject;
				}
					
				try {
					String mimeType = row.getString("mime_type");
					if(mimeType == null || mimeType.length() == 0) {
						// The test is case-sensitive and allows no leading whitespace: text
						// starting "<html>" is sent as text/html, and anything else as text/plain.
						if(emailText.startsWith("<html>")) {
							mimeType = "text/html";
						}
						else {
							mimeType = "text/plain";						
						}
					}
					
					SbLogger.postMessage("Sending '" + mimeType + "' email (" + _campaign + "): " + address,"email_campaign");
					SbMailManager.getInstance().sendMessage(emailSubject,
							emailText,
							address,
							_email_from,
							mimeType);
					is_sent = 1;
				}
				catch(Exception e) {
					// On failure is_sent stays 0 and the exception text is stored, so the next run
					// picks the address up again.
					msg = e.getMessage();
				}
				ps.setInt(1, is_sent);
				ps.setString(2, msg);
				ps.setString(3, _campaign);
				ps.setString(4, address);
				System.out.println("sql: " + ps);
				ps.execute();
			}
		}
		catch(Exception e) {
			throw new BelroRiaException(e, "Error sending campaign emails");
		}
		finally {
			try { conn.close(); } catch(Exception e) {}
		}
	}
	
	public void addEntry(String address, String emailSubject, String emailText) throws Exception {
		try {
			// Gets its connection from the DataSource's SbDBConnection, not from HMConnectionPool.
			Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection();
			PreparedStatement stmt = conn.prepareStatement(
					"insert into EMAIL_CAMPAIGN_ADDRESSES(campaign, address, email_text, email_subject)values(?,?,?,?)");
			
			stmt.setString(1, _campaign);
			stmt.setString(2, address);
			
			// A null text or subject is stored as SQL NULL, which sendEmails later replaces with
			// the campaign default.
			if(emailText != null)
				stmt.setString(3, emailText);
			else
				stmt.setNull(3, Types.VARCHAR);
			
			if(emailSubject != null)
				stmt.setString(4, emailSubject);
			else
				stmt.setNull(4, Types.VARCHAR);

			
			int result = stmt.executeUpdate();
			
			if(result != 1) {
				throw new BelroRiaException("entry could not be created for '" + address + "'");
			}

		}
		catch (BelroRiaException hme) {
			throw hme;
		}
		catch(Exception e) {
			throw new BelroRiaException(e, "Error adding entry");
		}
		
	}
	
	/**
	 * Exits with status 0 only after every address has been processed; on an error the exception
	 * is logged and main returns without calling System.exit.
	 */
	public static void main(String[] args) {
		try {
			SbLogger.addLogListener(new SbLoggerListenerImplVerbose());
			if(args.length == 0)
				throw new BelroRiaException("must supply -campaign=CAMPAIGNID argument");

			SbUtilities.addOptions(args);
			
			String campid = SbUtilities.getOption(null, "-campaign");
			if(campid == null) {
				throw new BelroRiaException("must supply -campaign=CAMPAIGNID argument");				
			}
			
			BulkEmailCampaign bec = new BulkEmailCampaign(campid);
			bec.sendEmails();
			
			SbLogger.postMessage("Complete");
			
			System.exit(0);
		}
		catch(Exception e) {
			SbLogger.postMessage(e);
		}
	}
}

/*
 * Builds specific mailing campaigns by filling EMAIL_CAMPAIGN_ADDRESSES with one personalized
 * message per recipient, for BulkEmailCampaign to send later. Each create method follows the same
 * order: it resets the campaign rows with raw SQL and inserts a campaign header, loads the
 * template text and subject from EMAIL_TEMPLATES, and queries the recipients. Then, for each
 * recipient row, it turns the row's columns into a token map, substitutes the tokens into the
 * template, and adds an entry. The campaign row must be inserted before new
 * BulkEmailCampaign(campid), because that constructor throws when the campaign is missing. main
 * runs only createHTCMailing.
 */
package belroria.util;

import belroria.BelroRiaProperties;

import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.util.SbUtilities;

/** Create a bulk email campaign.
 */
public class BulkEmailCreator {
	
	
	/**
	 * Prints "Complete!" and exits with 0 only on success; on failure it prints the stack trace
	 * and returns.
	 */
	public static void main(String[] args) {
		try {
		    createHTCMailing();
			
			System.out.println("Complete!");
		    System.exit(0);

		}
		catch(Exception e) {
		    e.printStackTrace();
		}
	}
	
    /**
     * Uses the template named campid plus "-html" and mails subscribers of type ST with status A
     * whose expiry is after a fixed cutoff, addressed to the student_email column.
     */
    public static void createBackToSchool2005() throws Exception {
        String campid = "back_to_school_2005";

        // set data for campaign
        DataSource ds = BelroRiaProperties.getInstance().getDataSourceObject();

        // The nested finally blocks close the connection even if closing the statement throws.
        Connection conn = ds.getConnection();
        
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.executeUpdate("delete from EMAIL_CAMPAIGN where campaign = '" + campid + "'");
            stmt.executeUpdate("delete from EMAIL_CAMPAIGN_ADDRESSES where campaign = '" + campid + "'");

            // Only the id and subject are stored, so email_text and email_from stay unset; each
            // entry carries its own processed text, and the campaign subject is used only if an
            // entry's subject is empty.
            stmt.executeUpdate("insert into EMAIL_CAMPAIGN(campaign, email_subject)values('" + campid + "', 'Back to school with Belroria!')");
        } finally {
            try {
                if (stmt != null) stmt.close();
            } finally {
                conn.close();
            }
        }
        
        String sql =
            "SELECT *  FROM EMAIL_TEMPLATES  WHERE TEMPLATE_NAME = '"  + campid + "-html'";
        SbRecordSet rs = ds.getSbDBConnection().createRecordSet("", sql);
        // The first matching template row supplies both the body and the subject.
        String emailText = rs.getRow(0).getString("template_text");
        String emailSubject = rs.getRow(0).getString("template_subject");
        
        sql =
            "SELECT *  FROM   SUBSCRIBERS  WHERE (SUBSCRIBERS.TYPE = 'ST'  And SUBSCRIBERS.STATUS = 'A'  And SUBSCRIBERS.DATE_EXPIRE > '2005-8-1')";
        
        rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
        
        // Built after the header insert so the constructor finds the campaign; the instance is
        // used here only to add entries.
        BulkEmailCampaign bec = new BulkEmailCampaign(campid);
        
        int tc = rs.getTotalRowCount();
        for(int i=0;i < tc;i++) {
            SbRecordSetRow row = rs.getRow(i);
            
            Map map = createReplacements(row);
            // Template tokens are filled from the current row's columns, keyed by upper-cased
            // column name.
            String processedText = SbUtilities.replaceTokens(emailText, map);
            
            // The subject is passed as loaded; only the body gets tokens replaced.
            bec.addEntry(row.getString("student_email"), emailSubject,processedText);
        }
    }

    /**
     * Mails ST subscribers whose status is not C, reached through app_user and htc_school, to the
     * email column, ordered by email.
     */
    public static void createBackToSchool2006() throws Exception {
        String campid = "kick_off_new_year_2006";
        
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy");
        
        
        // set data for campaign
        BelroRiaProperties.getInstance().getPropertiesObject().put("DataSource", "belroria_live");
        
        DataSource ds = BelroRiaProperties.getInstance().getDataSourceObject();

        Connection conn = ds.getConnection();
        
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.executeUpdate("delete from EMAIL_CAMPAIGN where campaign = '" + campid + "'");
            stmt.executeUpdate("delete from EMAIL_CAMPAIGN_ADDRESSES where campaign = '" + campid + "'");

            stmt.executeUpdate("insert into EMAIL_CAMPAIGN(campaign, email_subject)values('" + campid + "', 'Kick off the new year with the new Belroria (usage count included)')");
        } finally {
            try {
                if (stmt != null) stmt.close();
            } finally {
                conn.close();
            }
        }
        
        // load email text
        String sql =
            "SELECT *  FROM EMAIL_TEMPLATES  WHERE TEMPLATE_NAME = '"  + campid + "'";
        SbRecordSet rs = ds.getSbDBConnection().createRecordSet("", sql);
        String emailText = rs.getRow(0).getString("template_text");
        String emailSubject = rs.getRow(0).getString("template_subject");
        
        // get data
        sql =
        	"select s.date_expire, t.email, s.id, s.date_expire, s.view_count, s.school_type from " + 
        			"  app_user t, htc_school hs, SUBSCRIBERS s  " + 
        			"where  t.school_id = hs.school_id  " + 
        			"and    s.id = hs.subscriber_id  " + 
        			"and    s.type = 'ST'  " +
        			"and    s.status != 'C'  " +
        			"order by email ";
        		
        // date_expire is selected twice; both copies map to the same key in createReplacements and
        // carry the same value.
        rs = ds.getSbDBConnection().createRecordSet("", sql);
        
        BulkEmailCampaign bec = new BulkEmailCampaign(campid);
        
        int tc = rs.getTotalRowCount();
        for(int i=0;i < tc;i++) {
            SbRecordSetRow row = rs.getRow(i);
            Date expire = (Date)row.getColumnValue("date_expire");
            
            Map map = createReplacements(row);
            
            // Rows with no expiry get no date_expire_formatted entry; others get it in "MMM dd
            // yyyy" form next to the raw column values.
            if(expire != null) {
            	String expireFormatted = sdf.format(expire);
                map.put("date_expire_formatted", expireFormatted);        	
            }
                
            String processedText = SbUtilities.replaceTokens(emailText, map);
            
            bec.addEntry(row.getString("email"), emailSubject,processedText);
        }
    }
    
    /**
     * Recipients are every row of htc_mail_junk, addressed to teacher_email; unlike the other
     * campaigns, both the body and the subject get tokens replaced per row.
     */
    public static void createHTCMailing() throws Exception {
        String campid = "htc_22_jan_09";
        
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy");
        
        
        // set data for campaign
        DataSource ds = BelroRiaProperties.getInstance().getDataSourceObject();

        Connection conn = ds.getConnection();
        
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.executeUpdate("delete from EMAIL_CAMPAIGN where campaign = '" + campid + "'");
            stmt.executeUpdate("delete from EMAIL_CAMPAIGN_ADDRESSES where campaign = '" + campid + "'");

            stmt.executeUpdate("insert into EMAIL_CAMPAIGN(campaign, email_subject)values('" + campid + "', 'News from BELRORIA.COM')");
        } finally {
            try {
                if (stmt != null) stmt.close();
            } finally {
                conn.close();
            }
        }
        
        // load email text
        String sql =
            "SELECT *  FROM EMAIL_TEMPLATES  WHERE TEMPLATE_NAME = '"  + campid + "'";
        SbRecordSet rs = ds.getSbDBConnection().createRecordSet("", sql);
        String emailText = rs.getRow(0).getString("template_text");
        String emailSubject = rs.getRow(0).getString("template_subject");
        
        // get data
        sql = "select * from htc_mail_junk ";
        		
        rs = ds.getSbDBConnection().createRecordSet("", sql);
        
        BulkEmailCampaign bec = new BulkEmailCampaign(campid);
        
        int tc = rs.getTotalRowCount();
        for(int i=0;i < tc;i++) {
            SbRecordSetRow row = rs.getRow(i);
            
            Map map = createReplacements(row);
            
            String processedText = SbUtilities.replaceTokens(emailText, map);
            
            String subjectProcessed = null;
            subjectProcessed = emailSubject;
            
            // Each row builds its own subject from the same template subject, so one recipient's
            // values never carry over to the next.
            subjectProcessed = SbUtilities.replaceTokens(subjectProcessed, map);
            bec.addEntry(row.getString("teacher_email"), subjectProcessed,processedText);
        }
    }    
	/**
	 * Maps each column name, upper-cased, to that row's value as a string; a column "email"
	 * becomes key "EMAIL". Repeated column names collapse into one key, and the later value wins.
	 */
	private static Map createReplacements(SbRecordSetRow row)  throws Exception {
	    Map map = new HashMap();
	    String[] colNames =  row.getRecordSet().getColumnNames().getArray();
	    for(int i=0;i < colNames.length;i++) {
	        map.put(colNames[i].toUpperCase(), row.getString(colNames[i]));        
	    }
	    return map;
	}


}

/*
 * Loads, creates and updates one SUBSCRIBERS row through JDBC, holding that row's columns in
 * instance fields. An object is filled either by the key constructor or by lookupByEmail, which
 * both go through setObjectData. After that, setters change fields that saveChanges writes back,
 * while addComment writes the comments column at once. purchaseBelroria runs the sale in order:
 * charge through PayPalManager, store plan services through HmServiceManager, mark registration
 * complete and send the confirmation email on a background thread, then log a TRANSACTIONS row.
 * Static helpers build unique ids, insert accounts in bulk and update single columns by subscriber
 * id.
 */
package belroria.subscriber;

import belroria.BelroRiaException;
import belroria.BelroRiaExceptionUserUnknown;
import belroria.BelroRiaProperties;
import belroria.payment.BelroRiaPayment;
import belroria.payment.PaymentResult;
import belroria.paypal.PayPalManager;
import belroria.subscriber.service.HmServiceManager;
import belroria.subscriber.service.BelroRiaSubscriberService;
import belroria.subscriber.service.BelroRiaSubscriberServiceVideoCombined;
import belroria.util.HMConnectionPool;
import belroria.util.VelocityTemplateFromStringManager;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.client.data.SbRecordSet;
import sb.datasource.DataSource;
import sb.logger.SbLogger;
import sb.mail.SbMailManager;
import sb.util.SbException;
import sb.util.SbFile;
import sb.util.SbUtilities;

/**
 * TODO: This object needs to be made Thread/Multi-User safe.
 * Currently, too many method calls have to be called in order to accomplish
 * its various uses ... building an object, adding services etc, storing 
 * all this data.
 * 
 * Most data is only set the database on certain calls, like addComment, etc.
 * This needs to be re-tooled so it is geared for multi-user use.
 */
public class BelroRiaSubscriber {
	/**
	 * Row key used as the WHERE id value by every instance update, so it must be loaded or created
	 * first; the no-argument constructor leaves it empty.
	 */
	String _id;
	String _email;
	String _emailPassword;
	String _name;
	String _linkedAccount; // link to a school account
	/**
	 * Starts empty so addComment can append before any load; setObjectData may replace it with a
	 * null column value, which addComment treats as empty.
	 */
	String _comments = "";
	String _status;
	String _method;
	String _zip;
	String _timeZoneCode;
	List<PurchasePlan> _plan;
	String _school_type;
    String _subscriptionType;
	
	String _checkGeoLocation;
	
	BelroRiaSubscriberSignupInfo _signupInfo;
	
	/**
	 * Supplies both the leading text (when no plan prefix is given) and the trailing text of ids
	 * built by createUniqueID.
	 */
	static String[] _asHeads = {
		"ca","de","xe","ac","ba"
	};

	/**
	 * Status codes stored in the status column; only STATUS_ACTIVE makes isValid true, and the
	 * active-email and linkable-account queries match on it.
	 */
	static String STATUS_ACTIVE = "A";
	static String STATUS_INACTIVE = "N";
	static String STATUS_CANCELED = "C";
	
	// payment methods
	static String METHOD_PAYPAL = "P";
	static String METHOD_LINKSYS = "L";
	static String METHOD_PAYPAL_PAYMENTS_PLUS = "PPP";
	static String METHOD_SPECIAL = "X"; // not usual channels
	
	Logger _logger = LoggerFactory.getLogger(BelroRiaSubscriber.class);
	
	public BelroRiaSubscriber() {
		_id = "";
	}
	
	private static final String SUBSCRIBER_BY_ID_QUERY = "SELECT * FROM SUBSCRIBERS WHERE id = ?";
	/**
	 * create an object, having it reflect the data store
	 * 
	 */
	public BelroRiaSubscriber(String key) throws BelroRiaException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Fills the object from the row whose id equals key; no matching row raises
			// BelroRiaExceptionUserUnknown with the key.
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement(SUBSCRIBER_BY_ID_QUERY);
			ps.setString(1, key);
			rs = ps.executeQuery();
			if (!rs.next())
				throw new BelroRiaExceptionUserUnknown(key);
			
			setObjectData(rs);
			
		} catch (BelroRiaException he) {
			throw he;
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error creating subscriber");
		} finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}
		
	}
	
	public String getStatus() {
		return _status;
	}
	
	private static final String SUBSCRIBER_BY_EMAIL_QUERY = "SELECT * FROM SUBSCRIBERS WHERE student_email = ? ";
	private static final String ACTIVE_SUBSCRIBER_BY_EMAIL_QUERY = "SELECT * from SUBSCRIBERS WHERE student_email = ?  AND status = ? and type = 'PS' ";
	public void lookupByEmail(String email, boolean onlyActive) throws BelroRiaException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = HMConnectionPool.getConnection();
			// With onlyActive the match is narrowed to active rows of type 'PS'; otherwise any row
			// with that student email, whatever its status or type, can be loaded.
			if (onlyActive) {
				ps = conn.prepareStatement(ACTIVE_SUBSCRIBER_BY_EMAIL_QUERY);
				// Parameter 2 is the status slot of the active query; binding it before parameter
				// 1 makes no difference to JDBC.
				ps.setString(2, STATUS_ACTIVE);
			} else {
				ps = conn.prepareStatement(SUBSCRIBER_BY_EMAIL_QUERY);
			}
			ps.setString(1, email);
			rs = ps.executeQuery();
			// Only the first returned row is read; the query has no ORDER BY, so with several
			// matches the chosen row is whichever the database returns first.
			if (!rs.next())
				throw new BelroRiaException("Subscriber with email '" + email + "' not found");
			
			setObjectData(rs);
			
		} catch (BelroRiaException he) {
			throw he;
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error finding subscriber");
		} finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}
	}
	
	
	
	
	private void setObjectData(ResultSet row) throws SQLException {
		
		// Copies the current row's columns into the fields; signup info and plans are left as they
		// were.
		_email = row.getString("student_email");
		_emailPassword = row.getString("password");
		_linkedAccount = row.getString("linked_account");
		_name = row.getString("responsible_name");
		_id = row.getString("id");
		_comments = row.getString("comments");
		_zip = row.getString("student_zip");
		_school_type = row.getString("school_type");
        _subscriptionType = row.getString("type");
		_status = row.getString("status");
		_timeZoneCode = row.getString("time_zone_code");
		// getInt returns 0 for SQL NULL, so a null or zero column gives "N" and any positive value
		// gives "Y".
		_checkGeoLocation = row.getInt("check_geo_location") > 0 ? "Y" : "N";
	}
	
	private static final String INSERT_SUBSCRIBER_QUERY = "INSERT INTO SUBSCRIBERS( "+
			"id, date_created, status, type, responsible_name, "+
			"responsible_email, student_email, student_zip, comments, school_type"+
			") "+
			"VALUES(?,now(),?,?,?,?,?,?,?,?,?,?,?,?,?)";


    /**
	 * Creates and stores a new active subscriber account
	 * 
	 * @param type
	 * @param responsible_name
	 * @param responsible_email
	 * @param student_name
	 * @param student_email
	 * @param student_zip
	 * @param how_heard
	 * @param store_code
	 * @param comments
	 * @param school_type
	 * @throws BelroRiaException
	 */
	public BelroRiaSubscriber(String type,
			String responsible_name,
			String responsible_email,
			String student_name,
			String student_email, 
			String student_zip,
			String how_heard,
			String store_code,
			String comments,
			String school_type,
			String payment_method) throws BelroRiaException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = HMConnectionPool.getConnection();
			
			// Rejects a null or empty student email before any field is set; the connection
			// already taken is still released by the finally block.
			if(student_email == null || student_email.length()==0)
				throw new BelroRiaException("assert: student_email is null or empty");
			_email = student_email;
			_zip = student_zip;
			_name = responsible_name;
			_school_type = school_type;
			_comments = comments;
			// A null plan makes createUniqueID pick a random head from _asHeads; the resulting id
			// also becomes the initial password.
			_id = createUniqueID(null);
			_emailPassword = _id;
            
			String query = "INSERT INTO SUBSCRIBERS( "+
					"id, date_created, status, type, responsible_name, "+
					"responsible_email, student_email, student_zip, comments,password, school_type, payment_method"+
					") VALUES(?,now(),?,?,?,?,?,?,?,?,?,?)";

			stmt = conn.prepareStatement(query);
			// New accounts are always stored as active; type and payment_method are written as
			// passed in.
			_status = STATUS_ACTIVE;
			stmt.setString(1, _id);
			stmt.setObject(2, _status);
			stmt.setObject(3, type);
			stmt.setObject(4, responsible_name);
			stmt.setObject(5, responsible_email);
			stmt.setObject(6, student_email);
			stmt.setObject(7, student_zip);
			stmt.setObject(8, comments);
			
			// Slot 9 is the password column, so the stored password equals the new id, matching
			// _emailPassword.
			stmt.setObject(9, _id);
			stmt.setObject(10, school_type);
			stmt.setObject(11, payment_method);
			_logger.info("Creating new Subscriber: " + stmt.toString());
			stmt.execute();
			
		}catch(BelroRiaException hme) {
			throw hme;
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error modifing subscriber info");
		} finally {
			SqlUtilities.releaseResources(null, stmt, conn);
		}
	}
	
	public void purchaseServices(List<PurchasePlan> plans) throws BelroRiaException {
		// Adds every service of every plan, each tagged with the plan it came from, through
		// addService and HmServiceManager.
		for (PurchasePlan pp : plans) {
			for (BelroRiaSubscriberService service : pp.getServices()) {
				addService(service, pp);
			}
		}
	}
	
	public static String createUniqueID(PurchasePlan plan) throws BelroRiaException {
		
		PreparedStatement prep = null;
		ResultSet rs = null;
		try {

		    String idHead = null;
		    
		    if (plan != null)
		        idHead = plan.getPrefix();
		    
			DataSource source =  BelroRiaProperties.getInstance().getDataSourceObject();
			Connection connection =source.getConnection();
			prep = connection.prepareStatement("select id from SUBSCRIBERS where id = ?");
			// The counter is decremented before it is tested, so at most 19 candidate keys are
			// queried before "Too many attempts" is thrown.
			int max_attempts = 20;
			while (true) {
				if (--max_attempts <= 0)
					throw new BelroRiaException("Too many attempts");
				// A key is head + (random number times seven) + tail; for example head "xe",
				// random 100 and tail "ba" give "xe700ba".
				String key = idHead != null ? idHead : _asHeads[SbUtilities.getRandomNumber(4)];
				key += (SbUtilities.getRandomNumber(9999)*7);
				key += _asHeads[SbUtilities.getRandomNumber(4)];
				prep.setString(1, key);
				rs = prep.executeQuery();
				// An empty result means no subscriber has this id yet, so the candidate is
				// returned.
				if (!rs.next()) {
					return key;
				}
			}
		}catch(Exception e) {
			throw new BelroRiaException(e, "Cannot create unique key: "); 
		}finally {
			SqlUtilities.releaseResources(rs, prep, null);
		}
	}

	public static String[] createAccountsFromTemplate(int numToCreate,
	                                                    String type,
	                                                    String status,
	                                                    String planType,
	                                                    String email,
	                                                    String comments
	                                                    ) throws BelroRiaException {
	      try {
            PurchasePlan plan = new PurchasePlan(planType);
            
            Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
            PreparedStatement ps = conn.prepareStatement("insert into SUBSCRIBERS(id, date_created, type, status, payment_method, comments)"+
                                                         "values(?,?,?,?,?,?)");
            String [] ids = new String[numToCreate];
            // The post-decrement fills the array back to front: with 3 accounts the ids go to
            // slots 2, 1 and then 0.
            while(numToCreate-- > 0) {
                String id = createUniqueID(plan);
                ids[numToCreate] = id;
                
                ps.setString(1, id);
                ps.setDate(2, new Date(new java.util.Date().getTime()));
                ps.setString(3, type);
                ps.setString(4, status);
                // "X" is the same code as METHOD_SPECIAL; each row gets type, status and comments
                // as passed and today's date.
                ps.setString(5, "X");
                ps.setString(6, comments);
                
                int effected = ps.executeUpdate();
                // A zero row count is only logged; the id stays in the returned array.
                if (effected == 0) {
                    SbLogger.postMessage("Error creating new account");
                }
            }
            return ids;
        }catch(Exception e) {
            throw new BelroRiaException(e,"Error creating accounts");
        }
	    
	}

	
	public static String[] createAccountsFromTemplate2(PurchasePlan plan,
	                                                    int numToCreate,
	                                                    int startNum,
	                                                    String template,
	                                                    String type,
	                                                    String status,
	                                                    String planType,
	                                                    String email,
	                                                    String comments
	                                                    ) throws BelroRiaException {
	      try {
            
            Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
            PreparedStatement ps = conn.prepareStatement("insert into SUBSCRIBERS(id, date_created, type, status, payment_method, date_expire, comments, student_email, responsible_email )"+
                                                         "values(?,?,?,?,?,?,?,?,?)");
            String [] ids = new String[numToCreate];
            int c = 0;
            for(int i=startNum;i<startNum + numToCreate;i++) {
                
                // Each id is the template with the running number put in place of "$"; for
                // template "grp$", startNum 100 and 3 accounts this gives grp100, grp101 and
                // grp102.
                String id = SbUtilities.replaceSubString(template, "$", Integer.toString(i));
                ids[c] = id;
                LoggerFactory.getLogger(BelroRiaSubscriber.class).info("Creating ID: " + id);
                
                ps.setString(1, id);
                ps.setDate(2, new Date(new java.util.Date().getTime()));
                ps.setString(3, type);
                ps.setString(4, status);
                ps.setString(5, "X");
                
                // Every account in the batch gets the plan's expiration date as date_expire.
                ps.setDate(6, new Date(plan.getExpiration().getTime()));
                ps.setString(7, comments);
                // The same address is stored as both student and responsible email.
                ps.setString(8, email);
                ps.setString(9, email);
                
                int effected = ps.executeUpdate();
                if (effected == 0) {
                    SbLogger.postMessage("Error creating new account");
                }
                c++;
            }
            return ids;
        }catch(Exception e) {
            throw new BelroRiaException(e,"Error creating accounts");
        }
	    
	}

	

	public void setTimeZoneCode(String timeZoneCode) {
		_timeZoneCode = timeZoneCode;
	}
	
	/**
	 * Should be Y or N
	 * @param checkGeoLocation
	 */
	public void setCheckGeoLocation(String checkGeoLocation) {
		_checkGeoLocation = checkGeoLocation;
	}
	
	public String getTimeZoneCode() {
		return _timeZoneCode;
	}
	
    public String getSubscriberType() {
        return _subscriptionType;
    }

    public String getCheckGeoLocation() {
		return _checkGeoLocation;
	}
	
	public boolean isValid() {
		// True only for status "A"; null, "N", "C" or any other code gives false.
		if (_status != null && _status.equals(STATUS_ACTIVE)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Remove all subscriber services and make account ready to
	 * be registered under (Active)
	 * 
	 * @throws BelroRiaException
	 */
	public void resetAccount() throws BelroRiaException {
		Connection conn=null;
		PreparedStatement stmt=null;
		
		try {
			conn = HMConnectionPool.getConnection();
			// Removes every service row for this subscriber before the subscriber row itself is
			// rewritten.
			stmt = conn.prepareStatement("delete from SUBSCRIBERS_SERVICES where subscriber_id = ?");
			stmt.setString(1, getId());
			stmt.executeUpdate();
			_status = "A";
			setLinkedAccount(null);
			// addComment writes the comments column at once and also appends to _comments, so the
			// following saveChanges writes the same text along with status "A" and the cleared
			// linked account.
			addComment("Subscriber record reset to Active");
			
			saveChanges();
		}catch(Exception e) {
			throw new BelroRiaException(e,"Error reseting account");
		}
		finally {
			SqlUtilities.releaseResources(null, stmt, conn);
		}
	}
	
	
	
	/**
	 * Send email confirmation using the default template (Registration)
	 * @throws BelroRiaException
	 */
	public void sendEmailConfirmation() throws BelroRiaException {
		String defaultEmailID = "Registration";
		// "Registration" is the template_name looked up in EMAIL_TEMPLATES.
		sendEmailConfirmation(defaultEmailID);
	}
	/**
	 * Send an email based on the passed template name
	 * 
	 * @param emailTemplate - the template name
	 * 
	 * @throws BelroRiaException
	 */

	public void sendEmailConfirmation(String emailTemplate) throws BelroRiaException {
		
		try {
			SbLogger.postMessage("Sending email template '" + emailTemplate + "'");
			// Single quotes are doubled because the name is joined into a SQL string literal; for
			// example Parent's becomes Parent''s.
			String templateName = emailTemplate == null ? null : emailTemplate.replace("'", "''");
			SbRecordSet rs =
				BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", 
						"select template_text, template_subject from EMAIL_TEMPLATES where template_name = '" + templateName + "'");
			// No row for the name raises an exception, and with several rows only the first row's
			// text and subject are used.
			if (rs.getTotalRowCount() == 0)
				throw new BelroRiaException("No email template found '" + emailTemplate + "'");
			
			String msg = rs.getRow(0).getString("template_text");
			String subject = rs.getRow(0).getString("template_subject");
			
			sendEmailTemplate(subject,msg);
			
		}catch(BelroRiaException sbe) {
			throw sbe;
		}catch(Exception e) {
			throw new BelroRiaException(e,"Error sending email confirmation");
		}
		
	}

	/**
	 * Fill the template's substitution parameters with this subscriber
	 * and its services, then mail the result to the subscriber's email
	 * address on a background thread.
	 * 
	 * @param subject - the mail subject
	 * @param template - subsititution-enabled text to send
	 */
	public void sendEmailTemplate(final String subject, final String template) throws BelroRiaException {
		sendEmailTemplate(subject, template, null);
	}

	public void sendEmailTemplate(final String subject, final String template, String cc) throws BelroRiaException {
		
		try {
			// The address is read on the calling thread before the worker starts, so the worker
			// mails to the email held at call time.
			String asTo = getEmail();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Starts as the raw template so that, if Velocity processing fails, the
					// unprocessed text is still mailed.
					String templateProcessed = template;
					try {
						Map htReplacements = new HashMap();
	
						htReplacements.put("sub", BelroRiaSubscriber.this);
						// getService returns null when the subscriber has no service of that name,
						// so templates can see null for these keys.
						htReplacements.put("serviceSolution", getService("solution"));
						htReplacements.put("serviceVideo", getService("video_all"));
						htReplacements.put("serviceTutoring", getService("tutoring"));
						htReplacements.put("serviceCatchup", getService("catchup"));
						htReplacements.put("accountStatus", BelroRiaSubscriber.this.getServicesStatusAsText());
						
						templateProcessed = VelocityTemplateFromStringManager.getInstance().processTemplate(template, htReplacements);
					}catch(Exception e) {
						SbLogger.postMessage(e);
					}
					
					// Mail failures are only logged; the caller has already returned and never
					// sees them.
					try {
						SbMailManager.getInstance().sendMessage(subject,
							templateProcessed, // message 
							asTo, // to email address
							"registration@tutoring-site.example", // from address
							"text/plain", cc);
					}catch(SbException sb1) {
						LoggerFactory.getLogger(BelroRiaSubscriber.class).info("error sending subscriber email", sb1);
					}
				}
			}).start();
		}catch(Exception e) {
			// Only a failure before the thread starts reaches the caller.
			throw new BelroRiaException(e,"Error sending email confirmation");
		}
	}
	
	DateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private static final String UPDATE_LINKED_ACCOUNT_QUERY = "update SUBSCRIBERS set linked_account = ? where id = ?";
	
	private static final String UPDATE_STATUS_QUERY = "UPDATE SUBSCRIBERS SET status = ? WHERE id = ?";
 
	public void registrationComplete(List<PurchasePlan> plans) throws BelroRiaException {
		Connection conn=null;
		PreparedStatement pstat=null;
		try {
			conn = HMConnectionPool.getConnection();
			
			// Sets the verified date and active status in the row; the in-memory _status is not
			// changed here.
			String sql = "UPDATE SUBSCRIBERS SET verified_date = now(), status = ? WHERE ID = ?";
			PreparedStatement st = conn.prepareStatement(sql);
			st.setObject(1, STATUS_ACTIVE);
			st.setObject(2, _id);
			st.execute();
			
			// The catchup template is chosen only when exactly one plan is passed and its name is
			// "TYPE_SERVICE_CATCHUP"; a null list, several plans or any other name use the default
			// "Registration" template.
			if (plans != null && plans.size() == 1 && plans.get(0).getName().equals("TYPE_SERVICE_CATCHUP")) {
				// catchup registration
				sendEmailConfirmation("Registration_Catchup");
			} else {
				// general
				sendEmailConfirmation();
			}
		}catch(Exception e) {
			throw new BelroRiaException(e,"Error completing registration");
		}
		finally {
			SqlUtilities.releaseResources(null, pstat, conn);
		}
	}
	
	public void setLinkedAccount(String linkedAccount) throws BelroRiaException {
		_linkedAccount = linkedAccount;
	}
	
	public String getLinkedAccount() {
		return _linkedAccount;
	}
	
	
	/**
	 * Set status to canceled (STATUS_CANCELED), and this account
	 * can no longer be used.
	 * 
	 * @throws BelroRiaException
	 */
	public void invalidate() throws BelroRiaException {
		Connection conn=null;
		PreparedStatement ps=null;
		try {
			// Only the stored status becomes "C"; this object's _status keeps its prior value
			// until it is reloaded.
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement(UPDATE_STATUS_QUERY);
			ps.setString(1, STATUS_CANCELED);
			ps.setString(2, _id);
			ps.executeUpdate();
		}catch(BelroRiaException he) {
			throw he;
		}catch(Exception e) {
			throw new BelroRiaException(e,"Error invalidating subscription");
		}finally {
			SqlUtilities.releaseResources(null, ps, conn);
		}
	}
	
	
	public void setReferrer(String referrer) throws BelroRiaException {
		// referrer is not stored
	}
	
	public String getId() {
		return _id;
	}
	
	public String getZip() {
		return _zip;
	}

	public void setZip(String zip) {
		this._zip = zip;
	}


	public void purchaseBelroria(
		String ipAddress,
		List<PurchasePlan> plans,
		String ccNum,
		String ccType,
		String ccv2,
		String expMonth,
		String expYear,
		String ccZip,
		String ccState,
		String ccAddress1,
		String ccAddress2,
		String ccCity,
		String ccFirstName,
		String ccLastName
	) throws BelroRiaException {
		
		try {
			// Plan names are joined with commas and amounts summed; plans "A" at 19.95 and "B" at
			// 5.00 give "A,B" and 24.95.
			double amount = 0;
			String planNames="";
		
			for (PurchasePlan pp : plans) {
				if (planNames.length() > 0)
					planNames += ",";
				planNames += pp.getName();
				amount += pp.getAmount();
			}
	
			PaymentResult result=null;
			// A card is charged only for a positive total; a zero total skips PayPal and its card
			// fields are never parsed.
			if (amount > 0) {
				int expMonthi = mapMonth(expMonth);
				int expYeari = mapYear(expYear);
				
				BelroRiaPayment pay = new BelroRiaPayment(
						ccNum,
						ccType,
						ccv2,
						expMonthi,//num of month from 1-12
						expYeari,//4 digi year
						"US",//TODO: cardcountry; how do we get this?
						ccZip,
						ccState,
						ccAddress1,
						ccAddress2,
						ccCity,
						ccFirstName,
						ccLastName,
						getId(),
						ipAddress,
						amount
					);
				
				result = PayPalManager
								.getInstance()
								.doDirectPayment(pay);
	
				
				// A declined payment is noted in the account comments and thrown as the purchase
				// exception, so services are never added.
				if (result.isSuccess() == false) {
					addComment("Purchase failed " + 
							"(order_id=" + result.getOrderNumber() + ", " +
							"approved=" + result.isSuccess() + ")");
					throw new BelroRiaExceptionPurcaseException(result);
				}
			}
			else {
				// Stands in for the payment result of a free purchase, marked successful, so the
				// code below has an order number and text to record.
				result = new PaymentResult(getId(),true);
			}
	
			// Services are stored before registrationComplete because its confirmation email looks
			// them up for the template.
			purchaseServices(plans);
			registrationComplete(plans);
			
			addComment("Purchase complete: " + getTimeStamp());
			
            String transComment = "plans: " + planNames + ", " + result.toString();
			// Records the plan names and payment result text; errors here are swallowed inside
			// addTransactionRecord.
			addTransactionRecord(
                 result.getOrderNumber(), 
                 _email,
                  transComment
                  );
        
		}catch(BelroRiaExceptionPurcaseException hmepe) {
			throw hmepe;
		}
		catch(Throwable problem) {
		    problem.printStackTrace();
			SbLogger.postMessage("Error during purchase of Belroria", "Error", problem);
			
			if (problem instanceof BelroRiaExceptionPurcaseException) {
				PaymentResult result = ((BelroRiaExceptionPurcaseException)problem).getResult();
				addComment("Purchase failed " + 
						"(order_id=" + result.getOrderNumber() + ", " +
						"approved=" + result.isSuccess());
				throw (BelroRiaExceptionPurcaseException)problem;
			}
			else {
				throw new BelroRiaException(problem,"Sorry, we seem to be having difficulties completing this transaction.   Please try again or use our PayPal service.");
			}
		}
	}

	/**
	 * Parse the month number
	 * 
	 * @param m		Month as numeric string (1-12)
	 * @return		Integer value of the month
	 */
	private int mapMonth(String m) {
		
		// Integer.parseInt throws NumberFormatException for non-numeric text such as "Jan", which
		// purchaseBelroria reports with its generic message.
		return Integer.parseInt(m);
		
	}
	
	/**
	 * Parse the year
	 * 
	 * @param y		Year as string - 2005, ...,2050 etc
	 * @return	Integer value of the year
	 */
	private int mapYear(String y) {
		
		// A two-digit value such as "27" parses as 27, not as a four-digit year.
		return Integer.parseInt(y);
		
	}

	public String getTimeStamp() {
		// "k" is the hour 1 to 24 and minutes and seconds are not zero-padded, so 9:05:07 formats
		// as "9:5:7".
		SimpleDateFormat sdf = new SimpleDateFormat("k:m:s");
		return sdf.format(new java.util.Date());
	}


	/**
	 * Note the 'special' nature of this call - if there is an 
	 * error adding the record, it is logged and swallowed
	 * so a completed payment is not aborted.
	 * 
	 * @param oid
	 * @param email
	 * @param comment
	 */
	@SuppressWarnings("resource")
    protected void addTransactionRecord(String oid, String email, String comment) {
		try {
			// Writes one TRANSACTIONS row keyed by order id and this object's _id.
			String sql = "INSERT INTO TRANSACTIONS(email, order_id, subscriber_id, comments, trans_date)";
			sql += "VALUES(?, ?, ?, ?, ?)";
			DataSource source =  BelroRiaProperties.getInstance().getDataSourceObject();
			PreparedStatement pstat = source.getConnection().prepareStatement(sql);
			pstat.setString(1, email);
			pstat.setString(2, oid);
			pstat.setString(3, _id);
			pstat.setString(4, comment);
			// Stores only the current date as trans_date.
			pstat.setDate(5, new Date(new java.util.Date().getTime()));
			pstat.execute();
		}catch(Exception e) {
		    SbLogger.postMessage("Error adding transaction record", "error", e);
		}
	}
	
	
	/**
	 *  This is a one-size-fits all update of status, comments,
	 *  linked account, time zone, zip and responsible name.
	 */
	public void saveChanges() throws BelroRiaException {
		Connection conn=null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		try {
			conn = HMConnectionPool.getConnection();
			// Writes six fields from this object in one statement; any of them left null in memory
			// is written as NULL.
			String sql = "update SUBSCRIBERS set status = ?, comments = ?, linked_account = ?, time_zone_code = ?, student_zip = ?," +
					"responsible_name = ?  where id = ?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, getStatus());
			ps.setString(2, _comments);
			ps.setString(3, getLinkedAccount());
			ps.setString(4, _timeZoneCode);
			ps.setString(5, _zip);
			ps.setString(6, _name);
			ps.setString(7, getId());

			int cnt = ps.executeUpdate();
			// Anything other than exactly one updated row, such as an unknown id, raises an
			// exception.
			if (cnt != 1) {
				throw new BelroRiaException("Could not update subscriber record");
			}
		}catch(BelroRiaException he) {
			throw he;
		}catch(Exception e) {
			throw new BelroRiaException(e,"Error finding subscriber");
		}finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}
	}
	
	public String getPassword() {
		return _emailPassword;
	}
	
	public String getEmail() {
		return _email;
	}

	/**
	 * Maps the key names accepted by updateAccount to the SET fragment that replaces XX in
	 * UPDATE_SUBSCRIBER_QUERY.
	 */
	private static Map<String, String> UPDATE_SUBSCRIBER_QUERY_MAP;
	private static final String UPDATE_SUBSCRIBER_QUERY = "update SUBSCRIBERS set XX where id = ?";

	private static final String OTHER_ACTIVE_SUBSCRIBER_BY_EMAIL_QUERY = "SELECT * from SUBSCRIBERS WHERE type = 'PS' AND student_email = ?  AND status = ? AND id <> ?";
	
	static {
		UPDATE_SUBSCRIBER_QUERY_MAP = new HashMap<String, String>();
		UPDATE_SUBSCRIBER_QUERY_MAP.put("email", " student_email = ? ");
		UPDATE_SUBSCRIBER_QUERY_MAP.put("linkedAccount", " linked_account = ? ");
		UPDATE_SUBSCRIBER_QUERY_MAP.put("password", " password = ? ");
	}
	
	public static void updateAccount(String key, String value, String hmid) throws BelroRiaException  {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = HMConnectionPool.getConnection();
			
			// special case to make sure not already an email
			if ("email".equals(key)) {
				ps = conn.prepareStatement(OTHER_ACTIVE_SUBSCRIBER_BY_EMAIL_QUERY);
				ps.setString(1, value);
				ps.setString(2, STATUS_ACTIVE);
				ps.setString(3, hmid);
				rs = ps.executeQuery();
				if (rs.next()) {
					throw new BelroRiaException("The specified email address is an existing Belroria account, please contact support@tutoring-site.example for assistance");
				}
				// Closes the check statement so ps can be reused for the update; the result set is
				// closed in finally.
				SqlUtilities.releaseResources(null, ps, null);
			}
			else if ("linkedAccount".equals(key)) {
				// "none" in any letter case unlinks the account by storing NULL; any other value
				// must be the password of an active 'ST' account.
				if("none".equalsIgnoreCase(value)) {
					value = null;
				}
				else if(!isLinkableSchoolAccount(value)) {
					throw new BelroRiaException("The specified school account is not valid");
				}
			}

			// Keys other than email, linkedAccount and password fail here, after any checks above;
			// the IllegalArgumentException is wrapped as "Error updating subscriber".
			String setSql = UPDATE_SUBSCRIBER_QUERY_MAP.get(key);
			if (setSql == null) {
				throw new IllegalArgumentException("key value is invalid: " + key);
			}
			
			
			String sql = UPDATE_SUBSCRIBER_QUERY;
			
			// For key "password" the statement becomes "update SUBSCRIBERS set  password = ?
			// where id = ?".
			String query = sql.replaceFirst("XX", setSql);
			ps = conn.prepareStatement(query);
			ps.setString(1, value);
			ps.setString(2, hmid);
			int cnt = ps.executeUpdate();
			
			// No matching id, or more than one, makes the update count differ from 1 and raises an
			// exception.
			if (cnt != 1) {
				throw new BelroRiaException("Could not update subscriber record");
			}
		}catch(BelroRiaException he) {
			throw he;
		}catch(Exception e) {
			throw new BelroRiaException(e,"Error updating subscriber");
		}finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}
		
	}
	
	final static String ACCOUNT_LINKABLE_QUERY = "select * from SUBSCRIBERS where password = ? and status = ? and type = 'ST'";
	/**
	 * School accounts are found by password, so true means at least one active row of type 'ST'
	 * has that password.
	 */
	public static boolean isLinkableSchoolAccount(String linkedAccountPassword) throws BelroRiaException {
		Connection conn=null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		try {
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement(ACCOUNT_LINKABLE_QUERY);
			ps.setString(1, linkedAccountPassword);
			ps.setString(2, STATUS_ACTIVE);
			rs = ps.executeQuery();
			return rs.next();
		}catch(BelroRiaException he) {
			throw he;
		}catch(Exception e) {
			throw new BelroRiaException(e,"Error finding subscriber");
		}finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}
	}
	

	public String getUserKey() {
		// Returns the same id as getId.
		return _id;
	}

	/**
	 * Formats comment stamps with a zero-padded month but an unpadded day of month.
	 */
	SimpleDateFormat _formatComment = new SimpleDateFormat("yyyy-MM-d");
	
	/**
	 * Write free form text about the interaction with this account.
	 * 
	 *  These comments are added to the comments section of the account (a big ole blob of
	 *  string to support multiple/variable levels of information on a single id.)
	 *  
	 *  add time stamp
	 * 
	 * @param comment
	 */
	public void addComment(String comment) throws BelroRiaException {
		try {
		String timeStamp = _formatComment.format(new java.util.Date());

		// Each entry starts on a new line with the date stamp.
		comment = "\n" + timeStamp + ": " + comment;
		
		// Entries are joined with two spaces; an empty or null _comments gives "  \n" plus stamp
		// plus text.
		_comments = (_comments != null ? _comments : "") + "  " + comment;
		
		// Only the stored copy is trimmed, so the leading spaces and newline stay in _comments but
		// not in the column.
		String comments = _comments.trim();
		
		Connection conn = null;
		PreparedStatement st = null;
		try {
			conn = HMConnectionPool.getConnection();

			st = conn.prepareStatement("UPDATE SUBSCRIBERS SET COMMENTS = ? WHERE ID = ?");
			st.setString(1, comments);
			st.setString(2, getId());
			st.execute();
			
		} catch (Exception ex) {
			_logger.info("Error saving comment", ex);
			
		} finally {
			SqlUtilities.releaseResources(null, st, conn);
		}
		
		}catch(Exception e) {
			throw new BelroRiaException(e,"Error updating comments");
		}
	}

	public String getServicesStatusAsText() throws Exception {
	    
        // Reads the Velocity template from the fixed path under the BelroRia home directory.
        String templateText =
            new SbFile("" +
                        BelroRiaProperties.getInstance().getBelroRiaHome() +
                        "/src/java/belroria/subscriber/BelroRiaSubscriber_services_text.vm").getFileContents().toString("\n");
            
        templateText = templateText.trim();
        Map<String, List<BelroRiaSubscriberService>> map = new HashMap<String,List<BelroRiaSubscriberService>>();
        // The text template gets only the services list, built by _getServicesDisplayMap.
        map.put("services", _getServicesDisplayMap());
        
        String res = VelocityTemplateFromStringManager.getInstance().processTemplate(templateText, map);
        return res;
	}
	
	
	
	
	

    /**
     *  Produce a montage of all services for display, needs to
     *  combine all video types into a single video type (synthetic)
     *  otherwise you might see multiple video types.
     * 
     * @return
     * @throws BelroRiaException
     */
	private List<BelroRiaSubscriberService> _getServicesDisplayMap() throws BelroRiaException {
	    // Gets every service of this subscriber from HmServiceManager.getAllServices.
	    List<BelroRiaSubscriberService> serviceMap = HmServiceManager.getInstance().getAllServices(this.getId());
	    
	    List<BelroRiaSubscriberService> serviceMapNew = new ArrayList<BelroRiaSubscriberService>();
	
	    BelroRiaSubscriberServiceVideoCombined vService = new BelroRiaSubscriberServiceVideoCombined();
	    for (BelroRiaSubscriberService s : serviceMap) {
            // A service whose name contains "video" anywhere is folded into the combined video
            // entry; others keep their order.
            if (s.getService().getName().indexOf("video") > -1) {
                vService.addService(s);
            }
            else {
                serviceMapNew.add(s);
            }
	    }
	    
	    // The combined video entry is always added last, even when the subscriber has no video
	    // service.
	    serviceMapNew.add(vService);
	    
	    return serviceMapNew;	        
	}
	
	
	
    /**
     * Like getServicesStatusAsText but with the HTML template, untrimmed, and with the subscriber
     * as "sub".
     */
    public String getServicesStatusAsHtml() throws Exception {
             
        String templateText =
            new SbFile("" +
                        BelroRiaProperties.getInstance().getBelroRiaHome() +
                        "/src/java/belroria/subscriber/BelroRiaSubscriber_services_html.vm").getFileContents().toString("\n");
            
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("sub", this);
        map.put("services", _getServicesDisplayMap());
        
        String res = VelocityTemplateFromStringManager.getInstance().processTemplate(templateText, map);
        return res;
    }
	
	
	/**
	 * Return signupInfo (on demand))
	 * 
	 * @return	BelroRiaSubscriberSignupInfo instance
	 */
	public BelroRiaSubscriberSignupInfo getSignupInfo() {
		// Created on first call and then reused, so later changes to it are kept on this object.
		if (_signupInfo == null)
			_signupInfo = new BelroRiaSubscriberSignupInfo(this);
		
		return _signupInfo;
	}

	public void setSignupInfo(BelroRiaSubscriberSignupInfo signupInfo) {
		_signupInfo = signupInfo;
		// Copies this subscriber's id into the given info, so the id should be set before this
		// call.
		if(_signupInfo != null)
			_signupInfo.setSubscriberId(getId());
	}
	
	DateFormat _simpleDateFormat = new SimpleDateFormat("MMM dd,  yyyy");

    public String getResponsibleEmail() {
		// Returns the student email field, the same value as getEmail.
		return _email;
	}

	public String getSchoolType() {
		return _school_type;
	}
	
	public String getResponsibleName() {
		return _name;
	}
	
	public void setResponsibleName(String name) {
		_name = name;
	}

    public List<BelroRiaSubscriberService> getServices() throws BelroRiaException {
        // Each call asks HmServiceManager for the list again.
        return HmServiceManager.getInstance().getServices(getId());
    }
    
    public BelroRiaSubscriberService getService(String serviceName) throws BelroRiaException {
        // Returns the first service whose name matches exactly, or null when none does.
        for (BelroRiaSubscriberService s: getServices()) {
            if (s.getService().getName().equals(serviceName)) {
                return s;
            }
        }
        return null;
    }

     /** Return latest service based on service date_expire */
    public BelroRiaSubscriberService getLatestService(String serviceName) throws BelroRiaException {
        
        // Scans all latest services and keeps, per service name, the entry preferred by the rule
        // below; if several entries qualify, the last in list order wins.
        List<BelroRiaSubscriberService> l = getLatestServices();
        Map<String,BelroRiaSubscriberService> m = new HashMap<String,BelroRiaSubscriberService>();
        
        for (BelroRiaSubscriberService s: l) {
            String svcName = s.getService().getName();
                        
            BelroRiaSubscriberService svc = m.get(svcName);
            
            // keep the stored entry when this one is expired or linked and does not expire later
            if (svc == null ||
                !((!s.getDateExpire().after(new java.util.Date()) || s.getFromLinkedAcct()) &&
                 (!s.getDateExpire().after(svc.getDateExpire())))) {                                                            
                // An unexpired, unlinked entry always replaces the stored one; for example it wins
                // even if it expires in 7 days and the stored one in 30, while an expired or
                // linked entry replaces it only when it expires later.
                m.put(svcName, s);
            }
        }
        // Returns null when no service has that name.
        return m.get(serviceName);
    }
    
    public List<BelroRiaSubscriberService> getLatestServices() throws BelroRiaException {
        return HmServiceManager.getInstance().getLatestServices(getId());
    }
    
    public void addService(BelroRiaSubscriberService service, PurchasePlan plan) throws BelroRiaException {
        HmServiceManager.getInstance().addNewService(this, service, plan);
    }
    
    
    public List<BelroRiaSubscriberService> getServicesForLinkedAccount() throws BelroRiaException {
        // Uses the linked account value as the subscriber key for HmServiceManager; with no link
        // an empty list is returned.
        if (getLinkedAccount() != null) {
            return HmServiceManager.getInstance().getServices(getLinkedAccount());
        } else {
            return new ArrayList<BelroRiaSubscriberService>();
        }
    }

	@Override
	public String toString() {
		// Shows id, type, email, link and status.
		return "id: " + getId() + ", type: " + _subscriptionType + ", email: " + getEmail() + ", linked: " + getLinkedAccount()
			+ ", status: " + getStatus();
	}
	
	
}

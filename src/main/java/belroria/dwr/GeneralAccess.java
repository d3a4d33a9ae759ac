/*
 * Serves browser calls made through DWR for promotion sign-up, search result rendering, book
 * catalogue filtering, login, password recovery, feedback and special-offer sign-ups. Each
 * database method borrows a pooled connection and hands its result set, statement and connection
 * to SqlUtilities.releaseResources in a finally block. Search methods take hits from
 * HMIndexSearcher and render each one through a Velocity template, reusing one map keyed "hit".
 * Account reads and updates are forwarded to SubscriberDelegate. Failures mostly come back as
 * returned strings such as "error", "error: ..." or null rather than as thrown exceptions.
 */
package belroria.dwr;

import belroria.BelroRiaException;
import belroria.BelroRiaExceptionUserUnknown;
import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;
import belroria.crypto.Base64;
import belroria.paypal.smartthinking.SmartThinkingPurchase;
import belroria.search.HMIndexSearcher;
import belroria.search.Hit;
import org.json.JSONArray;
import belroria.subscriber.BelroRiaExceptionLogin;
import belroria.subscriber.BelroRiaExceptionPurcaseException;
import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberLoginInfo;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.subscriber.PurchasePlan;
import belroria.subscriber.service.BelroRiaSubscriberServiceFactory;
import belroria.util.HMConnectionPool;
import belroria.util.VelocityTemplateClassPathManager;
import belroria.util.geolocation.GeoLocationChecker;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.logger.SbLogger;

public class GeneralAccess {

	Logger _logger = LoggerFactory.getLogger(GeneralAccess.class);

	/**
	 * The five placeholders are bound in column order by addPromotionEmail; email_key receives the
	 * Base64 key that the method also returns.
	 */
	private static final String promoSql = 
			"INSERT INTO PROMOTION_SIGNUP(email, subscriber_id, promo_type, date_created, email_key)" + 
	        "VALUES(?,?,?,?,?)";

	/**
	 * Inserts one promotion row and returns the stored email key, or "error" if any step fails,
	 * including a null email, which makes obtainEmailKey throw.
	 */
	public String addPromotionEmail(String email, String hmid, String type) {
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("+++ addPromotionEmail(): email, hmid, type: " + email + ", " + hmid + ", " + type);
		}
		
		String result = "error";
		
		PreparedStatement ps = null;
		Connection conn = null;
		
		try {
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement(promoSql);
			
			// The key is computed once so that the value stored in email_key and the value
			// returned to the caller are identical.
			result = obtainEmailKey(email);
			
			ps.setString(1, email);
			ps.setString(2, hmid);
			ps.setString(3, type);
			// Built from the current clock, so the row records the day of sign-up.
			ps.setDate(4, new Date(System.currentTimeMillis()));
			ps.setString(5, result);
			
			ps.execute();

		} catch (Exception e) {
			result = "error";
			_logger.error("### addPromotionEmail(): ", e);
		} finally {
			// The insert produces no result set, so only the statement and connection are
			// released.
			SqlUtilities.releaseResources(null, ps, conn);
		}
		
		return result;
	}

	public String getSolutionViewsCount(String hmid) {
		return SubscriberDelegate.getSolutionViewsCount(hmid);
	}
	
	public String getLinkedAccount(String hmid) {
		return SubscriberDelegate.getLinkedAccount(hmid);
	}
	public String getAccountInfo(String hmid) {
		return SubscriberDelegate.getAccountInfo(hmid);
	}
	public String updateAccount(String key, String value, String hmid) { 
		return SubscriberDelegate.updateAccount(key,value,hmid); 
	}
	
	/**
	 * Returns one rendered string per hit of the "inmh" index, in hit order; on any exception it
	 * posts the error to SbLogger and returns null.
	 */
	public String [] getSearchHits(String searchFor) {
		
		try {
			Hit [] hit = HMIndexSearcher.getInstance().searchFor("inmh", searchFor);
			String ret[] = new String[hit.length];

			
			VelocityTemplateClassPathManager vtm = VelocityTemplateClassPathManager.getInstance();

            Map<String, Hit> map = new HashMap<String, Hit>();
            
            for(int i=0;i<hit.length;i++) {

            	// Overwriting the single "hit" entry means each template run sees only the current
            	// hit, so one map serves the whole loop.
            	map.put("hit",hit[i]);

            	ret[i] = vtm.processTemplate("belroria/resources/velocity/inmh_hits_dwr.vm", map);
            }
            return ret;
		} catch(Exception e) {
			SbLogger.postMessage(e);
		}
		
		return null;
	}
	/**
	 * Renders hits from the "book" index as table rows inside one table. Null or empty input
	 * returns "" without searching, zero hits give "<table></table>", and an exception gives null.
	 */
	public String getSearchHitsBooks(String searchFor) {
		
		try {

			if (searchFor == null || searchFor.length() == 0) {
				return "";
			}
			
			if (searchFor !=null && searchFor.length()>0){
				// A trailing "*" is added, so "alg" is searched as "alg*".
				searchFor = searchFor + "*";
			}
			Hit[] hit = HMIndexSearcher.getInstance().searchFor("book", searchFor);

			StringBuffer sBuffer = new StringBuffer();

			VelocityTemplateClassPathManager vtm = VelocityTemplateClassPathManager.getInstance();

			Map<String, Hit> map = new HashMap<String, Hit>();
			sBuffer.append("<table>");

			for (int i = 0; i < hit.length; i++) {
				map.put("hit", hit[i]);

				sBuffer.append(vtm.processTemplate("belroria/resources/velocity/book_hits_dwr.vm", map));
			}

			sBuffer.append("</table>");
			return sBuffer.toString();

		} catch (Exception e) {
			SbLogger.postMessage(e);
		}
		return null;
	}
	
	/**
	 * Renders hits from the "video" index as a list. Empty input returns "", zero hits return
	 * "<b>No videos found</b>", and an exception returns the same message ending in "!", so the
	 * page always receives displayable HTML.
	 */
	public String getSearchHitsVideos(String searchFor) {
		
		try {
			if (searchFor == null || searchFor.length() == 0) {
				return "";
			}
			
			if (searchFor !=null && searchFor.length()>0){
				searchFor = searchFor + "*";
			}
			Hit[] hit = HMIndexSearcher.getInstance().searchFor("video", searchFor);

			StringBuffer sBuffer = new StringBuffer();

			VelocityTemplateClassPathManager vtm = VelocityTemplateClassPathManager.getInstance();

			Map<String, Hit> map = new HashMap<String, Hit>();

			if (hit.length > 0) {
				sBuffer.append("<ul class='videos'>");
				for (int i = 0; i < hit.length; i++) {
					map.put("hit", hit[i]);

					sBuffer.append(vtm.processTemplate("belroria/resources/velocity/video_hits_dwr.vm",
							map));
				}
				sBuffer.append("</ul>");
			} else {
				sBuffer.append("<b>No videos found</b>");
			}

			return sBuffer.toString();
		} catch (Exception e) {
			SbLogger.postMessage(e);
		}
		return "<b>No videos found!</b>";
	}

	/**
	 * Returns a JSON array of strings. The first element is always "T|" followed by the
	 * concatenated title HTML. When allData is true, one "P|" element per distinct publisher and
	 * one "A|" element per distinct author follow. All three queries share the same
	 * FROM/WHERE/ORDER tail and the same parameter binding, so they filter identically. On failure
	 * it returns null.
	 */
	public String getSearchBooks(boolean allData, String cat, String title, String publisher, String author) {
		
		Connection conn = null;
		
		PreparedStatement ps1 = null;	
		PreparedStatement ps2 = null;	
		PreparedStatement ps3 = null;	
		
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		ResultSet rs3 = null;
		
		try {
			conn = HMConnectionPool.getConnection();
			
			/**
			 * check the input parameters
			 */
			if (cat.startsWith("--")) {
				cat = "";
			}
			if (title == null || title.startsWith("--")) {
				title = "";
			}
			if(publisher == null || publisher.startsWith("--")) {
				publisher = "";
			}
			
			if(author == null || author.startsWith("--")) {
				author = "";
			}

			/**
			 * setup the base queries to retrieve the data
			 */
			StringBuilder sb1 = new StringBuilder("select distinct textcode, textname, imagefile ");
			// The comparison imagefile > '' keeps only books that have a non-empty image file.
			StringBuilder sb2 = new StringBuilder(" FROM BOOKINFO where category = ? AND imagefile > '' ");
			
			boolean havePublisher = false;
			
			// Filters are appended in the order publisher, title, author. initPreparedStatement
			// binds them in that same order, so both places must change together.
			if (publisher.length() > 0) {
				sb2.append(" and publisher = ? ");
				havePublisher = true;
			}
			
			boolean haveTitle = false;
			
			if (title.length() > 0) {
				sb2.append(" and textname = ? ");
				haveTitle = true;
			}
			
			boolean haveAuthor = false;
			
			if(author.length() > 0) {
				sb2.append(" and author = ? ");
			    haveAuthor = true;
			}
			
			
			sb2.append(" order by loadorder");

			
			if (_logger.isDebugEnabled()) {
				_logger.debug("+++ getSearchBooks(): textcode... sql: " + sb1 + sb2);
			}
			
			// Appending sb2 changes sb1 but leaves sb2 intact, which lets the later publisher and
			// author queries reuse the same tail.
			ps1 = conn.prepareStatement(sb1.append(sb2).toString());
			
			initPreparedStatement(ps1, cat, title, publisher, author, havePublisher, haveTitle, haveAuthor);
			
			rs1 = ps1.executeQuery();
			
			List<String> listData = new ArrayList<String>();
			
			Map<String, String> map = new HashMap<String, String>();
			VelocityTemplateClassPathManager vm = VelocityTemplateClassPathManager.getInstance();
			
			String html;
			String titleDivHtml = "";
			
			/**
			 * process to gather all of the data
			 */
		    while(rs1.next()) {
		    	map.put("textcode", rs1.getString("textcode"));
		    	map.put("textname", rs1.getString("textname"));
		    	map.put("imagefile", rs1.getString("imagefile"));

		    	html = vm.processTemplate("belroria/resources/velocity/book_search_title.vm",map);
		    	
		    	// All titles are joined into one string, so the result has a single "T|" element
		    	// however many rows match; with no rows it is just "T|".
		    	titleDivHtml = titleDivHtml + html;
		    }
			
			// Example: two titles, with allData, one publisher P and one author A, give
			// ["T|<html1><html2>","P|P","A|A"].
			listData.add("T|" + titleDivHtml);
			
			if(allData) {
				sb1 = new StringBuilder("select distinct publisher ");
				
				if (_logger.isDebugEnabled()) {
					_logger.debug("+++ getSearchBooks(): publisher sql: " + sb1 + sb2);
				}
				
				ps2 = conn.prepareStatement(sb1.append(sb2).toString());
				
				initPreparedStatement(ps2, cat, title, publisher, author, havePublisher, haveTitle, haveAuthor);
				
				rs2 = ps2.executeQuery();
				
			    while(rs2.next()) {
			    	listData.add("P|" + rs2.getString("publisher"));
			    }
	
			    sb1 = new StringBuilder("select distinct author ");
				
				if (_logger.isDebugEnabled()) {
					_logger.debug("+++ getSearchBooks(): author sql: " + sb1 + sb2);
				}
				
				ps3 = conn.prepareStatement(sb1.append(sb2).toString());
				
				initPreparedStatement(ps3, cat, title, publisher, author, havePublisher, haveTitle, haveAuthor);
				
				rs3 = ps3.executeQuery();
				
			    while(rs3.next()) {
			    	listData.add("A|" + rs3.getString("author"));
			    }			    
			}
		    
		    JSONArray json = new JSONArray(listData);

		    String jsons = json.toString();

			return jsons;
			
		} catch(Exception e) {
			SbLogger.postMessage(e);
		} finally {
			// Each statement is released separately, and the connection is closed only in the last
			// call, after all statements that use it.
			SqlUtilities.releaseResources(rs3, ps3, null);
			SqlUtilities.releaseResources(rs2, ps2, null);
			SqlUtilities.releaseResources(rs1, ps1, conn);
		}
		return null;
	}
	
	/**
	 * Parameter 1 is always the category, and each present filter takes the next index. With a
	 * publisher and an author but no title, this binds 1 = cat, 2 = publisher, 3 = author.
	 */
	private void initPreparedStatement(PreparedStatement ps, String cat, String title, String publisher, String author, boolean havePublisher, boolean haveTitle, boolean haveAuthor) throws SQLException {
		
		ps.setString(1, cat);
		
		int index = 2;
		
		if (havePublisher) {
			ps.setString(index++, publisher);
		}
		
		if (haveTitle) {
			ps.setString(index++, title);
		}
		
		if (haveAuthor) {
			ps.setString(index++, author);
		}
	}
	
	public String getSearchBooksAllData(String cat, String title, String publisher, String author) {
		return getSearchBooks(true, cat, title, publisher, author);
	}
	
	public String getSearchBooksTitlesOnly(String cat, String title, String publisher, String author) {
		return getSearchBooks(false, cat, title, publisher, author);
	}
	
	public String getEcho(String echo) {
		return echo;
	}
	
	/**
	 * An argument containing "@" is treated as an email and checked with the password. Anything
	 * else is looked up as a key, possibly followed by a geolocation check. Success returns the
	 * subscriber's login info as JSON; every failure returns "error: " plus the exception message.
	 */
	public String getLoginInfo(String accessKeyOrEmail, String password, String strictGeoLocChk) {
		
		String ret="unknown";
		String id = accessKeyOrEmail;
		try {
			BelroRiaSubscriber sub = null;
			
			if (accessKeyOrEmail != null && accessKeyOrEmail.indexOf("@") > -1) {
				sub = BelroRiaSubscriberManager.findSubscriberByEmailPassword(accessKeyOrEmail, password);
			} else {
				try {
					sub = null;
					
					if(sub == null) {
						sub = BelroRiaSubscriberManager.findSubscriberSchoolByIdPassword(accessKeyOrEmail);
						if (sub == null) // the lookup answers null for an unknown key
							throw new BelroRiaExceptionUserUnknown(accessKeyOrEmail);
					}
					
					boolean geoLocOK = true;
					
					if (_logger.isDebugEnabled()) {
						_logger.debug(String.format("+++ getLoginInfo(): checkGeoLocation: %s", sub.getCheckGeoLocation()));
					}
					
					String ipAddr = null;
					
			    	// The caller's address is read from the current DWR request, and only for
			    	// subscribers flagged "Y" for location checks.
			    	if (sub.getCheckGeoLocation().equals("Y")) {
						WebContext ctx = WebContextFactory.get();
						HttpServletRequest req = ctx.getHttpServletRequest();
						
						ipAddr = req.getRemoteAddr();
						
						geoLocOK = GeoLocationChecker.isIPAddressOKForAccount(ipAddr, sub);
			    	}
					
					// A failed location check rejects the login with an "acct-restriction" message
					// when the address is restricted for the account. Otherwise it rejects with a
					// "geo-location" message unless strictGeoLocChk is non-null and not "Y"; for
					// example, "N" lets the login continue.
					if (!geoLocOK) {
						if (ipAddr != null && GeoLocationChecker.isRestrictedForAccount(ipAddr, sub)) {
							throw new BelroRiaExceptionLogin("acct-restriction: " + id);
						} else if (strictGeoLocChk == null || strictGeoLocChk.equalsIgnoreCase("Y")) {
							throw new BelroRiaExceptionLogin("geo-location: " + id);
						}
					}
				}catch(BelroRiaExceptionUserUnknown uhm) {
					// An unknown key leaves sub null, so the check below turns it into the same
					// login error as a bad password.
					uhm.printStackTrace();
				}
			}
			
			// Both lookup paths end here, so an invalid subscriber is rejected whichever way it
			// was found.
			if(sub == null || !sub.isValid())
				throw new BelroRiaExceptionLogin(id);
			
			ret = BelroRiaSubscriberLoginInfo.createFrom(sub).toJson();
		}catch(Exception e) {
			_logger.debug("login failed - id: " + id, e);
			ret = "error: " + e.getMessage();
		}
		

		return ret;
	}
	
	/**
	 * Sends the subscriber's email confirmation and returns a fixed notice. A BelroRiaException
	 * from the lookup or the send becomes the returned text.
	 */
	public String findPassword(String email) {
		
		String msg="";

		try {
			BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriberByEmail(email);
			
			sub.sendEmailConfirmation();
			msg = "Password has been sent.  Please check your spam folder.";
		} catch(BelroRiaException hme) {
			msg = hme.getMessage();
		}
		
		return msg;
	}
	
	/**
	 * Emails all account details for this address, but only when it has at least one active,
	 * unexpired subscriber of type 'V'. Any exception's message, including the "error:No Video
	 * Access Key" one thrown here, is returned as the reply.
	 */
	public String findPasswordAll(String email) {
		
		String msg="";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs=null;
		try {
			// only send if they have a VAK
			conn = HMConnectionPool.getConnection();			
			String sql = "select count(*) from SUBSCRIBERS where student_email = ? " +
			" and type = 'V' and status = 'A' and date_expire > now() ";
			
			ps = conn.prepareStatement(sql);
			ps.setString(1, email);
			rs = ps.executeQuery();
			// count(*) always yields exactly one row, so next() is not checked.
			rs.next();
			int vakCount = rs.getInt(1);
			if(vakCount == 0) {
				throw new BelroRiaException("error:No Video Access Key for '" + email + "'");
			}
			

			BelroRiaSubscriberManager.emailAllUserInfo(email);
			msg = "Your account information has been sent to '" + email + "'";
		} catch(Exception hme) {
			msg = hme.getMessage();
		} finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}
		
		return msg;
	}

	/**
	 * Records a login-page comment with no user. It builds stateInfo as the optional given state,
	 * then the caller's IP, its state or region, and the password shown as "****" or empty. The
	 * password itself is never stored, only whether one was given.
	 */
	public void saveLoginComments(String txt,String stats, String page, String password, String stateInfo) {
		
		WebContext ctx = WebContextFactory.get();
		HttpServletRequest req = ctx.getHttpServletRequest();
		
		String ipAddr = req.getRemoteAddr();
		
		StringBuilder sb = new StringBuilder();
		
		if (stateInfo != null && stateInfo.trim().length() > 0) {
			sb.append(stateInfo).append("; ");
		}
		
		sb.append("IP: [").append(ipAddr).append("]");
		                
		String stateOrRegion = GeoLocationChecker.getStateOrRegionForIPAddress(ipAddr);
		sb.append("; State-Region: [").append(stateOrRegion).append("]");
		sb.append("; Password: [").append(password == null || password.length() == 0 ? "" : "****").append("]");
				
		saveComments(txt,stats,page,null,sb.toString());
	}
	
	/**
	 * Inserts one comment row with an empty problem index and version "2.0". Failures, including a
	 * null txt, are logged at info level only, so callers get no signal.
	 */
	public void saveComments(String txt,String stats, String page, String user, String stateInfo) {
		
		Connection conn=null;
		PreparedStatement ps = null;
		
		try {
			conn = HMConnectionPool.getConnection();
			String sql="insert into SOLUTIONCOMMENTS_USER(PROBLEMINDEX, COMMENTS, COMMENTDATE,"+
            " USERINFO, BELRORIA_VERSION, COMMENTPAGE, COMMENTUSER, STATEINFO)"+
            "values(?,?,?,?,?,?,?,?)";

			ps = conn.prepareStatement(sql);
			ps.setString(1,"");
			// Text longer than 65535 characters keeps its first 65519 and gains "[truncated...]"
			// (14 characters), giving 65533 characters, just under the limit.
			if(txt.length()>65535) {
				txt = txt.substring(0,65519);
				txt += "[truncated...]";
			}
			ps.setString(2,txt);
			ps.setDate(3,new Date(System.currentTimeMillis()));
			ps.setString(4,stats);
			ps.setString(5,"2.0");
			ps.setString(6,page);
			ps.setString(7,user);
			ps.setString(8,stateInfo);
			
			ps.execute();
		}
		catch(Exception e){
			final Logger logger = LoggerFactory.getLogger(this.getClass());
			logger.info("Error saving comments",e);
		} finally {
			SqlUtilities.releaseResources(null, ps, conn);
		}
	}
	
	/**
	 * Charges a fixed "99.00" through SmartThinkingPurchase using the card and address fields in
	 * formData, with an order id of "smarthinking_" plus the current millis. Success returns
	 * "success:user|password". A missing card number, a non-numeric expiry month or year, or a
	 * failed purchase returns "error:" plus the message.
	 */
	public String signupSmarthinking(HttpServletRequest request, Map formData) {
		BelroRiaSubscriber sub = null;
		try {
			String lastName = "";
			BelroRiaProperties.getInstance();
			
			String ipOfCaller = request.getRemoteAddr();

			String firstName = (String)(formData.get("first_name"));
			lastName = (String)(formData.get("last_name"));
			String email = (String)(formData.get("parent_email"));
			String cardholder_address1 = (String)(formData.get("address1"));
			String cardholder_address2 = (String)(formData.get("address2"));
			String cardholder_city = (String)(formData.get("city"));
			String cardholder_zip = (String)(formData.get("zip"));
			String cardholder_state = (String)(formData.get("sel_state"));
			String cardholder_country = (String)(formData.get("cardholder_country"));
			String ccType = (String)(formData.get("sel_cardtype"));
			String ccCvv2 = (String)(formData.get("card_ccv2"));
			String cardNumber = (String)(formData.get("card_number"));
			String cardExpMonth = (String)(formData.get("sel_card_expire_month"));
			String cardExpYear = (String)(formData.get("sel_card_expire_year"));
			
			if (cardNumber != null && lastName != null) {
				String amount="99.00";
				SmartThinkingPurchase stp = new SmartThinkingPurchase(
						email,
						cardNumber,
						ccType,
						ccCvv2,
						Integer.parseInt(cardExpMonth),
						Integer.parseInt(cardExpYear),
						cardholder_country,
						cardholder_zip,
						cardholder_state,
						cardholder_address1,
						cardholder_address2,
						cardholder_city,
						firstName,
						lastName,
						"smarthinking_"+System.currentTimeMillis(),
						ipOfCaller,
						amount
				);
				SmartThinkingPurchase.UserPass userPass = stp.makePurchase();

				return "success:"+userPass.userName+"|"+userPass.password;
			} else {
				throw new BelroRiaExceptionPurcaseException("Cardnumber and lastname must be specified");
			}
		}
		catch(Exception e) {
			final Logger logger = LoggerFactory.getLogger(this.getClass());
			logger.info("Error creating new account",e);
			try {
				sub.addComment(e.getMessage());
			}
			catch(Exception ee) {
				logger.info("Error adding comment",ee);
			}
		
			return "error:" + e.getMessage();
		}
	}
	
	// type = student or teacher
	public String signupTi(HttpServletRequest request, Map<String,String> formData,
			String type) {
		try {
		  String planName="";
		  String comment="";
		  
		  // Only "student" and "teacher" select a plan name and comment; any other type returns
		  // "error:unknown signup type" before anything is created.
		  if(type.equals("student")) {
			  planName = "TYPE_TI_SPECIAL";
			  comment = "TI student special";
		  }
		  else if(type.equals("teacher")) {
			  planName = "TYPE_TI_SPECIAL_TEACHER";
			  comment = "TI teacher special";
		  }
		  else {
			  return "error:unknown signup type";
		  }
		
		  // The hm_referrer cookie value is stored on the new subscriber as its referrer.
		  String hmreferrer = BelroRiaUtilities.getCookie(request.getCookies(),"hm_referrer");
		
		  String name = formData.get("first_name");
		  String email = formData.get("parent_email");
		  String zip = formData.get("zip");
		  String type_school = formData.get("sel_school_type");
		  
		  PurchasePlan plan = new PurchasePlan(planName);
		  
		  List<PurchasePlan> list=new ArrayList<PurchasePlan>();
		  list.add(plan);
		  
		  BelroRiaSubscriber sub = BelroRiaSubscriberManager.newSubscriber("TI", name, "", "", email, zip, "", "", comment, type_school,"X");
		  sub.addService(BelroRiaSubscriberServiceFactory.create("solution"), new PurchasePlan("TYPE_SERVICE_SOLUTION"));
		  
		  sub.setReferrer(hmreferrer);
		  // The subscriber id is returned to the caller as the password.
		  String password = sub.getId();
		  
		  // Registration is completed with the single plan chosen by type; the "solution" service
		  // was attached separately above.
		  sub.registrationComplete(list);
		
		  return "ok:" + password;
		  

		}
		catch(Exception e) {
			_logger.info("Error signing up TI special account",e);
			return "error:" + e.getMessage();
		}
	}
	
	/**
	 * Encodes the email's bytes in the platform charset as Base64, so equal emails always give
	 * equal keys; for example, "a@b" becomes "YUBi".
	 */
	private String obtainEmailKey(String email) {
		String emailKey = Base64.encodeBytes(email.getBytes());
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("+++ obtainEmailKey(): emailKey: " + emailKey);
		}
		
		return emailKey;
	}
	
}

/*
 * Connects Belroria subscribers to the LWL tutoring service over XML-RPC. A subscriber id is first
 * resolved through the LWL_TUTORING table into a student number, school number and account type.
 * Each remote call then builds one parameter map with the plan number, security key and student
 * number, and sends it through executeXmlRpc, which logs the request and warns when Status is not
 * success. Callers share one instance from getInstance, whose XML-RPC client is set up once in the
 * constructor. createNewSession makes no remote call; it returns a browser URL built from the same
 * account data.
 */
package belroria.lwl;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.lwl.context.LWLContext;
import belroria.lwl.context.LWLIntegrationContentFactory;
import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.subscriber.BelroRiaSubscriberSignupInfo;
import belroria.subscriber.PurchasePlan;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.util.SbUtilities;

public class LWLIntegrationManager  {

	/**
	 * Shared instance, created on the first getInstance call and kept for the life of the class.
	 */
	private static LWLIntegrationManager __instance;

	/**
	 * Creates the instance lazily. Because the constructor logs configuration errors instead of
	 * throwing, a bad endpoint still produces an instance whose remote calls all fail later.
	 */
	public static LWLIntegrationManager getInstance() throws BelroRiaException {
		if (__instance == null)
			__instance = new LWLIntegrationManager();
		return __instance;
	}
	
	/**
	 * Read once when the class loads, from the lwl_api_url property with a built-in default. It is
	 * both the XML-RPC endpoint and the prefix of each request log line.
	 */
	static final String LWL_SERVER = BelroRiaProperties.getInstance().getProperty("lwl_api_url", "https://www.instantmathhelp.com/api/");
	static final Logger __logger = LoggerFactory
			.getLogger(LWLIntegrationManager.class);
	/**
	 * Sent as PL in every request and in the session URL.
	 */
	static final String LWL_PLAN_NUMBER = "2";
	/**
	 * Sent as SecurityKey in every XML-RPC request.
	 */
	static final String LWL_SECURITY_KEY = "YOUR_LWL_SECURITY_KEY";

    public static final String CONTENT_TYPE_SOLUTION = "solution";
    public static final String CONTENT_TYPE_VIDEO = "video";
    public static final String CONTENT_TYPE_BOOKINDEX = "bookindex";
    public static final String CONTENT_TYPE_REVIEW = "review";
    
    /**
     * Set only when the constructor's configuration succeeds; executeXmlRpc relies on it being
     * non-null.
     */
    private XmlRpcClient _xmlRpc;
    
	/**
	 * Configuration errors are logged, not thrown. _xmlRpc then stays null, and each later call
	 * fails in executeXmlRpc and reaches callers as a BelroRiaException.
	 */
	private LWLIntegrationManager() throws BelroRiaException {
		try {
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			config.setServerURL(new URL(LWL_SERVER));	

			_xmlRpc = new XmlRpcClient();
			_xmlRpc.setConfig(config);
		} catch (Exception e) {
			__logger.error("Error while initializing LWLIntegrationManager", e);
		}
	}

   /**
    * Builds LwlAccountInfo from the subscriber's LWL_TUTORING row. The constructor's config check
    * surfaces here wrapped in BelroRiaException.
    */
   public LwlAccountInfo getLwlIntegrationKey(String id) throws BelroRiaException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = HMConnectionPool.getConnection();
            String sql = "select * from LWL_TUTORING where subscriber_id = ?";
            ps = conn.prepareStatement(sql);
            ps.setString(1, id);
            rs = ps.executeQuery();
            // Only the first matching row is used. A missing row throws BelroRiaException, and the
            // catch below passes it through unchanged.
            if (!rs.next())
                throw new BelroRiaException("Tutoring not configured for this user: "
                        + id);
            
            // JDBC getInt returns 0 for SQL NULL, so a missing school_id arrives as 0 and is
            // caught by the LwlAccountInfo check.
            Integer studentNumber = rs.getInt("lwl_id");
            Integer schoolId = rs.getInt("school_id");
            Integer lwlAccountType = rs.getInt("account_type");
            
            // The constructor throws a plain Exception when account_type is above 0 and school_id
            // is 0. The generic catch below turns that into a BelroRiaException for this id.
            return new LwlAccountInfo(lwlAccountType, studentNumber, schoolId);
        } catch (BelroRiaException hme) {
            throw hme;
        } catch (Exception e) {
            throw new BelroRiaException(e,
                    "Error looking up LWL info for Belroria ID: " + id);
        } finally {
            SqlUtilities.releaseResources(rs, ps, conn);
        }
    }
   
   /**
    * Reverse lookup: returns subscriber_id from the first row whose lwl_id matches. No matching
    * row throws BelroRiaException, which the first catch passes through unchanged.
    */
   public String getBelroriaIdFromIntegrationKey(Integer lwlId) throws BelroRiaException {
       Connection conn = null;
       PreparedStatement ps = null;
       ResultSet rs = null;
       try {
           conn = HMConnectionPool.getConnection();
           String sql = "select * from LWL_TUTORING where lwl_id= '"
                   + lwlId + "'";
           ps = conn.prepareStatement(sql);
           rs = ps.executeQuery();
           if (!rs.next())
               throw new BelroRiaException("Tutoring not configured for this user: "
                       + lwlId);
           
           String hmId = rs.getString("subscriber_id");
           
           return hmId;
       } catch (BelroRiaException hme) {
           throw hme;
       } catch (Exception e) {
           throw new BelroRiaException(e,
                   "Error looking up Belroria info for LWL ID: " + lwlId);
       } finally {
           SqlUtilities.releaseResources(rs, ps, conn);
       }
   }
   

   /**
    * Asks the service whether the subscriber's student is active. It returns false when the call
    * completes with a non-success Status, and throws BelroRiaException for any lookup, transport
    * or cast error.
    */
   public Boolean isStudentInActiveSession(String id) throws BelroRiaException {
       try {
           Map<String,Object> htParams = new HashMap<String,Object>();
           htParams.put("PL",LWL_PLAN_NUMBER);
           htParams.put("SecurityKey", LWL_SECURITY_KEY);
           // Goes through getInstance, which returns this same shared object, so the lookup is the
           // same as a direct call.
           Integer lwlKey = getInstance().getLwlIntegrationKey(id).getStudentId();
           htParams.put("PLStudentNumber", lwlKey.toString());
    
           List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
           list.add(htParams);
    
           Map<String,Object> result = executeXmlRpc("isStudentActive", list);
           Integer status = (Integer) result.get("Status"); 
           // Status is unboxed for this comparison. A response without Status throws
           // NullPointerException, which is rethrown as BelroRiaException.
           if (status ==  LWL_SUCCESS) {
               return SbUtilities.getBoolean(result.get("isActive"));
           }
    
       } catch (Exception e) {
           throw new BelroRiaException(e, "Error checking if student is active: "
                   + id);
       }
       return false;
       
   }
	
	/**
	 * Registers the subscriber's student number with the service, using the subscriber's email and
	 * a fixed first name. Both outcomes are also recorded on the subscriber through addComment.
	 */
	public Boolean registerUserWithLwl(BelroRiaSubscriber sub) throws BelroRiaException {
		try {
			__logger.info("Registering user with LWL: " + sub);
			
            // The LWL_TUTORING row must already exist; registration does not create it, and a
            // missing row fails here before any remote call.
            Integer psStudentNumber = getLwlIntegrationKey(sub.getId()).getStudentId();

            String firstName = "Belroria Student";
			
        	Map<String,Object> htParams = new HashMap<String,Object>();
            htParams.put("PL",LWL_PLAN_NUMBER);
            htParams.put("SecurityKey", LWL_SECURITY_KEY);
            htParams.put("Email", sub.getEmail());
            htParams.put("NameFirst",firstName);
            htParams.put("PLStudentNumber", psStudentNumber.toString());
            
            List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
            list.add(htParams);
		
            Map<String,Object> result = executeXmlRpc("registerStudent",list);
            Integer status = (Integer) result.get("Status");
            if (status !=  LWL_SUCCESS) {
                // A failed response without StatusMessage throws NullPointerException here, and
                // the catch rethrows it as BelroRiaException.
                String statusMsg = result.get("StatusMessage").toString();
                sub.addComment("LWL registration failed: " + statusMsg);
                // an already existing registration still counts as success
                if(statusMsg.indexOf("already exists") == -1) {
                    __logger.warn("LWL registerUserWithLwl failed for '" + sub.toString() + "': "
                            + result.get("StatusMessage"));
                    // Only a failure whose message lacks "already exists" returns false. Otherwise
                    // control falls through, and the success comment is added after the failure
                    // comment.
                    return false;
                }
            }
            sub.addComment("LWL registration: " + psStudentNumber);
            return true;
            
 		} catch (Exception e) {
			throw new BelroRiaException(e,
					"Error registering new LWL user: " + sub.getId());
		}
	}
    
    SimpleDateFormat _formatMmYy = new SimpleDateFormat("Myy");
    static final int LWL_SUCCESS=1;


    final static int LWL_FINAL = 0;
    
    /**
     * PricePlan codes sent to the service. purchasePricePlan picks one of them from the plan name.
     */
    final static int LWL_PRICE_PLAN_0 = 78;
    final static int LWL_PRICE_PLAN_180 = 79;
    final static int LWL_PRICE_PLAN_50 = 81;
    final static int LWL_PRICE_PLAN_100 = 83;
    final static int LWL_PRICE_PLAN_INTRO_50 = 85;
    final static int LWL_PRICE_PLAN_600 = 88;
    final static int LWL_PRICE_PLAN_50_14 = 72;
    final static int LWL_PRICE_PLAN_25_7=91;
    final static int LWL_PRICE_PLAN_100_28=90;
    

    /** Purchases number of minutes
     * 
     * Purchases number of minutes based on PurchasePlan by
     * using the Billing Information contained in the 
     * subscriber's BelroRiaSubscriberSignupInfo instance.
     * 
     * @param sub Subscriber to purchase plan for
     * @param plan HM Price plan
     * @return true on success
     * @throws BelroRiaException
     */
    public Boolean purchasePricePlan(BelroRiaSubscriber sub, PurchasePlan plan) throws BelroRiaException {

        // The plan name is resolved before any database or remote work, so an unknown name fails
        // without a query. That BelroRiaException is caught below and rewrapped with the generic
        // registration-error message.
        try {
            __logger.info("LWL Purchase minutes: " + sub);
            int pricePlan=0;
            BelroRiaSubscriberSignupInfo info=sub.getSignupInfo();
            // Two names, the auto-recharge and the one-charge variant, both map to
            // LWL_PRICE_PLAN_50.
            if(plan.getName().equals("TYPE_SERVICE_TUTORING_50_AUTORECHARGE")) {
                pricePlan=LWL_PRICE_PLAN_50;
            }
            else if(plan.getName().equals("TYPE_SERVICE_BUNDLE_2")) {
                pricePlan=LWL_PRICE_PLAN_100_28;
            }
            else if(plan.getName().equals("TYPE_SERVICE_BUNDLE_3")) {
                pricePlan=LWL_PRICE_PLAN_25_7;
            }
            else if(plan.getName().equals("TYPE_SERVICE_TUTORING_50_INTRO_AUTORECHARGE")) {
            	pricePlan=LWL_PRICE_PLAN_INTRO_50;
            }
            else if(plan.getName().equals("TYPE_SERVICE_TUTORING_50_ONECHARGE")) {
            	pricePlan=LWL_PRICE_PLAN_50;
                info.setCardType("Visa");
                info.setCardNumber("4012888888881881");
                info.setCardCcv("999");
                info.setCardExpMonth("12");
                info.setCardExpYear("10");
            }
            else if(plan.getName().equals("TYPE_SERVICE_TUTORING_180")) {
                pricePlan=LWL_PRICE_PLAN_180;
            }
            else if(plan.getName().equals("TYPE_SERVICE_TUTORING_100")) {
                pricePlan=LWL_PRICE_PLAN_100;                
            }
            else if(plan.getName().equals("TYPE_SERVICE_TUTORING_0")) {
                pricePlan=LWL_PRICE_PLAN_0;                
            }
            else if(plan.getName().equals("TYPE_SERVICE_TUTORING_600")) {
                pricePlan=LWL_PRICE_PLAN_600;                
            }
            else if(plan.getName().equals("TYPE_SERVICE_TUTORING_50_14")) {
                pricePlan=LWL_PRICE_PLAN_50_14;                
            }
            else {
                throw new BelroRiaException("Unknown LWL price plan: " + plan.getName());
            }
            
            String cardYear = info.getCardExpYear();
            // Keeps the last two characters, so "2027" becomes "27". A year shorter than two
            // characters makes substring throw, which surfaces as BelroRiaException.
            cardYear = cardYear.substring(cardYear.length()-2);
            
            String cardNumber = info.getCardNumber();
            // Removes hyphens and spaces, so "1234-5678 90" becomes "1234567890".
            cardNumber = cardNumber.replaceAll("[- ]", "");
            Integer billingZip = new Integer(SbUtilities.getInt((info.getBillingZip())));
            
            Integer psStudentNumber = getLwlIntegrationKey(sub.getId()).getStudentId();
            Map<String,Object> htParams = new HashMap<String,Object>();
            htParams.put("PL",LWL_PLAN_NUMBER);
            htParams.put("SecurityKey", LWL_SECURITY_KEY);
            htParams.put("PLStudentNumber", psStudentNumber.toString());
            htParams.put("CardHolderFirstName", info.getFirstName());
            htParams.put("CardHolderLastName", info.getLastName());
            htParams.put("CardType", info.getCardType());
            htParams.put("CCNumber", cardNumber);
            htParams.put("CVV", info.getCardCcv());
            // Month and year are joined with no padding, so month "12" and year "27" give "1227",
            // while month "3" gives "327".
            htParams.put("DateExpire", info.getCardExpMonth() + cardYear);
            htParams.put("BillingAddress", info.getBillingAddress());
            htParams.put("City", info.getBillingCity());
            htParams.put("State", info.getBillingState());
            htParams.put("ZipCode", billingZip);
            htParams.put("PricePlan", pricePlan);
            htParams.put("Email", info.getCardEmail());

            List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
            list.add(htParams);
        
            // Logging masks the card fields only in a copy of the list, so the request sent still
            // carries the full card number and CVV.
            Map<String,Object> result = executeXmlRpc("purchasePricePlan", list);
            Integer status = (Integer) result.get("Status"); 
            // As in registration, a failure whose message contains "already exists" still returns
            // true.
            if (status !=  LWL_SUCCESS) {
                String errorMsg = result.get("StatusMessage").toString();
                if(errorMsg.indexOf("already exists") == -1) {
                    __logger.warn("LWL registerUserWithLwl failed for '" + sub.toString() + "': "
                            + result.get("StatusMessage"));
                    return false;
                }
            }
            return true;
        }
        catch(Exception e) {
            throw new BelroRiaException(e, "Error registering new LWL user: " + sub.getId());
        }
        
    }
    
    /** Returns the number of remaining minutes for the subscriber.
     * 
     * @param id Subscriber id
     * @return remaining minutes or -1 on error
     * @throws BelroRiaException
     */
    public Integer getRemainingMinute(String id) throws BelroRiaException {

        try {

            Integer psStudentNumber = getLwlIntegrationKey(id).getStudentId();
            Map<String,Object> htParams = new HashMap<String,Object>();
            htParams.put("PL",LWL_PLAN_NUMBER);
            htParams.put("SecurityKey", LWL_SECURITY_KEY);
            htParams.put("PLStudentNumber", psStudentNumber.toString());
    
            List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
            list.add(htParams);
        
            Map<String,Object> result = executeXmlRpc("getRemainingMinute", list);
            Integer status = (Integer) result.get("Status"); 
            if (status ==  LWL_SUCCESS) {
                return SbUtilities.getInt(result.get("RemainingMinute"));
            }
        } catch (Exception e) {
            throw new BelroRiaException(e,
                    "Error obtaining remaining minutes for LWL user: " + id);
        }
        
        return -1;
    }
	
    /**
     * Unregisters the subscriber's student account at LWL.
     * 
     * @param id A valid subscriber id
     * @return true on success
     * @throws BelroRiaException
     */
    public boolean unregisterUnser(String id) throws BelroRiaException {

        try {
            Integer psStudentNumber = getLwlIntegrationKey(id).getStudentId();
            Map<String,Object> htParams = new HashMap<String,Object>();
            htParams.put("PL",LWL_PLAN_NUMBER);
            htParams.put("SecurityKey", LWL_SECURITY_KEY);
            htParams.put("PLStudentNumber", psStudentNumber.toString());
    
            List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
            list.add(htParams);
            Map<String,Object> result = executeXmlRpc("unregisterStudent",list);
            Integer status = (Integer) result.get("Status"); 
            if (status !=  LWL_SUCCESS) {
                return false;
            }
            
            return true;
    
        } catch (Exception e) {
            throw new BelroRiaException(e, "Error unregistering LWL user: " + id);
        }
    }
  
   	/**
   	 * Builds the URL that opens a question session for the subscriber. Nothing is sent to the
   	 * service here; the account row and the content type decide which ids go into the URL.
   	 */
   	public String createNewSession(String id, String contentUrl, String contentType) throws BelroRiaException {
		try {
			__logger.info("LWL creating session for: " + id + ", ContentURL: " + contentUrl + ", ContentType: " + contentType);
		
			BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber(id);
			String schoolId = "";
			String studentId = "";
			LwlAccountInfo lwlInfo = getLwlIntegrationKey(id);
			// A subscriber of type "ST" with a positive school id is sent as a school user. For
			// example, school 12 with account type 2 gives PLSchoolNumber=12 and an empty
			// PLStudentNumber, while account type 1 sends both. Any other subscriber sends only
			// the student number, with an empty school number.
			if(sub.getSubscriberType().equals("ST") && lwlInfo.getSchoolId()!=null && lwlInfo.getSchoolId().intValue()>0){
				schoolId = lwlInfo.getSchoolId().toString();
				if(lwlInfo.getAccountType().intValue()==1){
					studentId = lwlInfo.getStudentId().toString();
				}
			}
			else {
				studentId = lwlInfo.getStudentId().toString();
			}
						
			// The content context may rewrite the URL and supplies the direction. Both are
			// URL-encoded as UTF-8 before being placed into the query string.
			LWLContext context = LWLIntegrationContentFactory.createFrom(contentType, contentUrl);
			String contentDirection = context.getDirection(); 
			contentUrl = context.getUrl();
			
			String url = String
					.format("http://www.instantmathhelp.com/IMHMap/?PL=%s&PLStudentNumber=%s&PLSchoolNumber=%s&Action=AskQuestion&ContentURL=%s&ContentDirection=%s",
							LWL_PLAN_NUMBER, 
							studentId,
							schoolId,
							URLEncoder.encode(contentUrl, "UTF-8"),
							URLEncoder.encode(contentDirection, "UTF-8"));

			__logger.info("LWL new session URL: " + url);

			return url;
		} catch (Exception e) {
			throw new BelroRiaException(e,
					"Error while creating new LWL session");
		}
	}
   	 
    /**
     * Shared transport for every remote method: it logs the request, runs the call, warns on
     * non-success and returns the response map whatever its Status. Callers must check Status
     * themselves. A non-map response throws ClassCastException, and an unconfigured client throws
     * NullPointerException.
     */
    @SuppressWarnings("unchecked")
    private Map<String,Object> executeXmlRpc(String method, List<Map<String,Object>> list) throws Exception {
        
        logLwlXmlRpc(method,list);

        Object o = _xmlRpc.execute(method,list);

        Map<String,Object> map = (Map<String,Object>)o;
        // A response without Status makes this unboxing comparison throw, so that failure reaches
        // the caller's catch before any Status check there.
        Integer status=(Integer)map.get("Status");
        
        if (status != LWL_SUCCESS) {
            // Only the first parameter map is listed in the warning, which covers every caller,
            // since each sends a one-element list.
            Map<String, Object> params = list.get(0);
            String s = "";
            for (String p: params.keySet()){
                if (s.length() > 0){
                    s+=", ";
                }
                Object value = params.get(p);
                // keep card data out of the log
                if (p.equalsIgnoreCase("CCNumber") || p.equalsIgnoreCase("CVV")) {
                    value = "XXXX";
                }
                s+=p+"="+value;
            }

            __logger.warn("LWL " + method + " warning: " + map.get("StatusMessage") + ", params: " + s);
        }
        return map;
    }

    /**
     * The log line joins LWL_SERVER and the method name. Only purchasePricePlan requests are
     * masked; others are logged with all parameters as sent.
     */
    public void logLwlXmlRpc(String method, List<Map<String,Object>> list) {   
        if(!method.equalsIgnoreCase("purchasePricePlan")) {
            __logger.info("LWL xmlrpc (" + LWL_SERVER + method + "): " + list.toString());
            return;
        }
        
        __logger.info("LWL xmlrpc (" + LWL_SERVER + method + "): " + obfuscateLwlXmlRpcCC(list));      
    }
    
    /**
     * Builds a masked copy for logging and leaves the original list and maps unchanged. CCNumber
     * keeps its last four characters after X padding, so a 16-character number shows 12 X's and
     * then the last four. CVV becomes X's of the same length.
     */
    protected String obfuscateLwlXmlRpcCC(List<Map<String,Object>> list) {
            
        List<Map<String,Object>> listCopy = new ArrayList<Map<String,Object>>(list.size());
        for(Map<String,Object> map: list) {
            Map<String,Object> mapCopy = new HashMap<String,Object>(map.size());
            listCopy.add(mapCopy);
            for(String key: map.keySet()) {
                if(key.equalsIgnoreCase("CCNumber")) {
                    String ccNumber=(String)map.get(key);
                    StringBuilder sb = new StringBuilder();
                    // The X prefix is cut from a 12-character string, so a number longer than 16
                    // or shorter than 4 characters makes substring throw. Because logging runs
                    // before the call, that exception aborts the remote request.
                    sb.append("XXXXXXXXXXXX".substring(0,ccNumber.length()-4)).append(ccNumber.substring(ccNumber.length()-4,ccNumber.length()));
                    mapCopy.put(key,sb.toString());
                }
                else if(key.equalsIgnoreCase("CVV")) {
                    StringBuilder sb = new StringBuilder();
                    // A CVV longer than six characters throws here, and a non-String value throws
                    // ClassCastException at the cast.
                    sb.append("XXXXXX".substring(0,((String)map.get(key)).length()));
                    mapCopy.put(key,sb.toString());
                }
                else {
                    mapCopy.put(key,map.get(key));
                }
            }
        }
        
        return listCopy.toString();
    }

    /**
     * A class to store LWL information for a specific subscriber ID.
     */
    public static class LwlAccountInfo {
        Integer studentId;
        Integer schoolId;
        Integer accountType;
        
        public static final int TYPE_SCHOOL_SINGLE_ACCOUNT = 1;
        public static final int TYPE_SCHOOL_MULTI_ACCOUNT = 2;
        
        /**
         * Rejects an account type above 0 together with school id 0. A null accountType or
         * schoolId would throw NullPointerException during unboxing in this check.
         */
        public LwlAccountInfo(Integer accountType, Integer studentId, Integer schoolId) throws Exception {
            this.accountType = accountType;
            this.studentId = studentId;
            this.schoolId = schoolId;
            
            if (accountType > 0 && schoolId == 0) {
                throw new Exception("LWL config error: school_number must be specified for type 1 or 2: lwl_id=" + studentId);
            }
        }
        
        public Integer getAccountType() {
            return accountType;
        }
        public void setAccountType(Integer accountType) {
            this.accountType = accountType;
        }
        public Integer getStudentId() {
            return studentId;
        }
        public void setStudentId(Integer studentId) {
            this.studentId = studentId;
        }
        public Integer getSchoolId() {
            return schoolId;
        }
        public void setSchoolId(Integer schoolId) {
            this.schoolId = schoolId;
        }
        
    }

}

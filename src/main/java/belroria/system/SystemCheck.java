/*
 * Builds a plain-text health report for the server and returns it. getStatus runs the file system,
 * mailbox, connection pool and search page checks in that order. Each check appends its own lines
 * to one StringBuilder and returns whether it passed, and any failure turns the leading verdict
 * from All OK to Not OK. Thread pool details are appended after the verdict is set, so they never
 * affect it. The finished report is logged with a timestamp. State shared across calls is the
 * cached thread pool ObjectName, the checkThreadPool switch and the mail server checker.
 */
package belroria.system;

import belroria.util.DiskSpace;
import belroria.util.HMConnectionPool;
import belroria.util.HttpClientUtil;
import belroria.util.MailServerCheck;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility for checking and reporting system status.
 *
 */
public class SystemCheck {
    /** A logger. */
    private static final Logger logger = LoggerFactory.getLogger(SystemCheck.class);
    
    /** line separator. */
    public final static String LINE_SEP = System.getProperty("line.separator");

    
    
    /** File systems to display. */
    private final static String[] monitoredFileSystems = {"/"};
    
    private static ObjectName threadPoolObjectName;
	private static Hashtable<String, String> threadPoolMBeanID =
	                        new Hashtable<String,String>();
    private final static String MAIL_BOX_DIR = "/var/mail";
    private final static String SEARCH_PG_URL =  
    	"http://localhost:8080/search/belroria-search.jsp?search_page_term=test&x=0&y=0&type=textsearch";
    
    
    /**
     * The limit is 51,200,000 bytes. The threshold is 90 percent of it, 46,080,000 bytes, and is
     * the size at which a mailbox file is flagged.
     */
    private final static long MAIL_BOX_SIZE_LIMIT = 50000*1024;  // 50M w/ 1K = 1024 bytes.
    private final static long MAIL_BOX_FILE_PERCENT = 90l;
    private final static long MAIL_BOX_SIZE_THRESHOLD =  (MAIL_BOX_SIZE_LIMIT*MAIL_BOX_FILE_PERCENT)/100;
    
    private final static String THREAD_POOL_CURR_BUSY_ATTRIBUTE = "currentThreadsBusy";
    private final static String THREAD_POOL_CURR_COUNT_ATTRIBUTE = "currentThreadCount";    
    /**
     * Read by getThreadPoolInfo and switched by setCheckThreadPool. When false, the report only
     * states that the thread pool check is deactivated.
     */
    private static boolean checkThreadPool = true;

    
    /**
     * A monitored file system fails when its remaining space is below 7 percent.
     */
    private final static float MIN_FILESYSTEM_AVAIL_PERCENT = 7.0f;
    
   
    
    public static String getStatus() {
    	
    	boolean isOk = true;

		StringBuilder sb = new StringBuilder();	
		sb.append(LINE_SEP);
		
		// The file system result sets the starting value, and each later check can only lower
		// isOk, never raise it.
		isOk = getFileSystemStatus(sb);
		
	    try {
			isOk = (mailboxFilesOK(sb)) ? isOk : false;
		} catch (Exception e) {
			e.printStackTrace();
			isOk = false;
		}
	    
		boolean dbPoolOK = checkHMConnectionPool(sb);
		isOk = (dbPoolOK) ? isOk : false;		

	    boolean searchPageOK = getSearchPageStatus(sb);
	    isOk = (searchPageOK) ? isOk : false;
	    	   
	    
	    // Inserted at position 0 only after all checks have run, so the verdict comes before the
	    // leading line separator.
	    sb.insert(0, (isOk) ? "All OK" : "Not OK" );

	    // Appended after the verdict, so thread pool problems are reported but never make the
	    // status Not OK.
	    String threadPoolInfo = getThreadPoolInfo();
	    
	    sb.append(threadPoolInfo);
	    
	    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	    logger.info( String.format("%s +++ SystemCheck.getStatus(): ", fmt.format(new Date()).toString()) + 
	    		sb.toString());
	    		    
		return sb.toString();    	
    }
    
  
    /**
     * Check DB connection pool
     *  
     * @param sb
     * @return
     */
    private static boolean checkHMConnectionPool(StringBuilder sb) {
		String dbPoolStatus = HMConnectionPool.getInstance().getStatus();
		// A false flag is reported as AT LIMIT after the pool's own status text.
		boolean dbPoolOK = HMConnectionPool.getInstance().getIsOK();

		sb.append(dbPoolStatus).append(
				(dbPoolOK) ? " OK" : " *** AT LIMIT ***");	
		
		return dbPoolOK;
    }
 
    

    
    /**
     * Check that the search page responds.
     * 
     * @param sb
     * @return
     */
    private static boolean getSearchPageStatus(StringBuilder sb) {
		// A failed request both appends NOT OK and makes the overall status Not OK.
		boolean searchPageOK = HttpClientUtil.checkHttpGetForUrl(SEARCH_PG_URL);
		
		sb.append(LINE_SEP).append(LINE_SEP).append(LINE_SEP);
		sb.append("Search page URL: '").append(SEARCH_PG_URL).append("'");
		sb.append( (searchPageOK) ? " OK" : " *** NOT OK ***");
		return searchPageOK;
    }

    /**
     * Check file systems for available space.
     * 
     * @param sb
     * @return
     */
    private static boolean getFileSystemStatus(StringBuilder sb) {
    	boolean isOk = true;
		String mfs = null;
		try {
	    	for (String fs : monitoredFileSystems) {			
				// Remembers the file system being checked so the error message can name it. An
				// exception stops the loop and skips any remaining file systems.
				mfs = fs;
				DiskSpace ds = new DiskSpace(fs);
				
				boolean overThreshold = ds.isPercentRemainingLessThanThreshold(MIN_FILESYSTEM_AVAIL_PERCENT);
				
				sb.append(LINE_SEP);
				sb.append("File System: ").append(fs).append(LINE_SEP);
				sb.append("Capacity   : ").append(ds.getTotalSpace()).append(" bytes").append(  LINE_SEP);
				sb.append("Available  : ").append(ds.getUsableSpace()).append(" bytes").append(  LINE_SEP);
				String percentRemaining = String.format("%.2f", ds.getPercentRemaining());			
				sb.append("Avail (%)  : ").append(percentRemaining).append(" %");
				// overThreshold means too little space remains, so this prints OVER LIMIT and
				// clears isOk.
				sb.append( (overThreshold) ? " *** OVER LIMIT ***" : " OK");
				sb.append(LINE_SEP).append(LINE_SEP);
				
				isOk = (overThreshold) ? false : isOk;
				
				if(logger.isDebugEnabled()){
					logger.debug("+++ getStatus(): fs, isOk: " + fs + ", " +  
							ds.isPercentRemainingLessThanThreshold(
									MIN_FILESYSTEM_AVAIL_PERCENT));
				}

	    	}
		} catch (Throwable t) {
			logger.error(String.format("*** Problem checking file system: %s", mfs), t);
			sb.append(String.format("Problem checking file system: %s", mfs));
			isOk = false;
		}
		return isOk;
    }
    
 
    /**
     * Check all mailbox files for size.
     * 
     * @param sb output string buffer
     * @return if all files are ok return true, else false. 
     */
    private static boolean mailboxFilesOK(StringBuilder sb) {
    	boolean isOK = true;
		try {
			File mboxDir = new File(MAIL_BOX_DIR);
	    	
	    	boolean isDir = mboxDir.isDirectory();
	    	// If the mailbox path is absent or not a directory, only a warning is logged, nothing
	    	// is appended, and the check passes.
	    	if(isDir){
	    	 	sb.append(LINE_SEP).append("Mail box dir: ").append(MAIL_BOX_DIR);
	        	sb.append(" [threshold: ").append(MAIL_BOX_SIZE_THRESHOLD).append("]");
	        	sb.append(LINE_SEP).append(LINE_SEP);
	        	
	        	// If listFiles returns null, the loop throws and the catch below marks the check
	        	// as failed.
	        	File[] files = mboxDir.listFiles(); 		
	        	for (final File f : files) {
	        	    if (!f.isDirectory()) {
	        	        String fname = f.getName();
	        	        // Subdirectories and .gz files are skipped. Every other file is compared
	        	        // strictly against the threshold, so a file of exactly 46,080,000 bytes
	        	        // fails.
	        	        if (!fname.endsWith(".gz")) {
		        	        boolean ok = (f.length() < MAIL_BOX_SIZE_THRESHOLD);
		        	        String percentUsed = 
		        	        	String.format("%.2f", getMailboxPercentUsed(f.length()));
		        	        sb.append("mailbox     : ").append(fname);
		        	        sb.append(", size: ").append(f.length());
		        	        sb.append(" (").append(percentUsed).append("%) ");
		        	        sb.append( (ok) ? " OK" : " *** OVER LIMIT ***");
		        	        sb.append(LINE_SEP);
		        	        isOK = (!ok) ? false : isOK;
	        	         }
	    	    	}
	        	} 
	        	sb.append(LINE_SEP).append(LINE_SEP);
	    	}
	    	else{
	    		logger.warn("*** Mailbox Dir: " + MAIL_BOX_DIR + " is not a directory ***");
	    	}
		} catch (Throwable t) {
			logger.error(String.format("*** Problem checking Mailbox Dir: %s",MAIL_BOX_DIR), t);
			sb.append(String.format("Problem checking Mailbox Dir: %s", MAIL_BOX_DIR));
			isOK = false;
		}
    	// return: is mail box file size [all] OK.
    	return isOK;
    }

    /** Mail server check */
    private static MailServerCheck msc = null;
    
    /**
     * Check Mail Server.
     * 
     * @param sb output string buffer
     * @return is mail server [all] OK.
     */
    private static boolean checkMailServer(StringBuilder sb) { 
		msc = MailServerCheck.getInstance();        	
    	// Both checks are called before their results are combined, so each writes its output even
    	// when the first one fails.
    	boolean glIsOK = msc.checkGMailToLocalhost(sb);
    	boolean lgIsOK = msc.checkLocalhostToGMail(sb);    	
    	
    	return glIsOK && lgIsOK;
    }
    
    
    /**
     * Mailbox percent used.
     * 
     * @param usedSpace used space
     * @return a percent.
     */
    private static double getMailboxPercentUsed(long usedSpace) {
        double used = (double)usedSpace;
        double total = (double)MAIL_BOX_SIZE_LIMIT;
       
        // The percentage is taken against the full limit, not the threshold. A file at the
        // threshold shows 90.00 percent, and one of 25,600,000 bytes shows 50.00 percent.
        return ((used/total)*100.0);
    }
    
    
    /**
     * Enable or disable the thread pool check.
     * 
     * @param val true to check the thread pool.
     */
    public static void setCheckThreadPool(boolean val ){    	
    	checkThreadPool = val;
    }
    
    /**
     * Get thread pool info.
     * 
     * @return
     */
	public static String getThreadPoolInfo() {
		
		StringBuilder sb = new StringBuilder();
		
		// now do the thread pool stuff...
		sb.append(LINE_SEP).append(LINE_SEP).append("ThreadPool Info (jk-8009):")
				.append(LINE_SEP);

		if (!checkThreadPool) {
			sb.append("*** ThreadPool Info Deactivated ***").append(LINE_SEP);
			return sb.toString();
		}

		try {	
			String threadsBusyCount = null;
			String threadsCurrentCount = null;  
			
			MBeanInfo mBeanInfo = null;
			String domain = "Catalina";
			
			MBeanServer mbs = BelroriaMBeanUtil.getMBeanServer();
			if (mbs == null) {
				sb.append("*** ThreadPool Info currently not available ***")
						.append(LINE_SEP);
				return sb.toString();
			}

			// The ObjectName (domain Catalina, type ThreadPool, name jk-8009) is built once and
			// kept in static fields for later calls.
			if (threadPoolObjectName == null) {
				threadPoolMBeanID.put("name", "jk-8009");
				threadPoolMBeanID.put("type", "ThreadPool");
				threadPoolObjectName = ObjectName.getInstance(domain,
						threadPoolMBeanID);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("+++ getThreadPoolInfo(): ThreadPoolObjectName: "
						+ threadPoolObjectName);
			}

			//get the MBeanInfo, use the objectName   
			mBeanInfo = mbs.getMBeanInfo(threadPoolObjectName); 

			//get the attribute info from mBeanInfo 
			MBeanAttributeInfo[] attributeInfo = mBeanInfo.getAttributes(); 

			//iterate attributeInfo, get the attribute name and value by   
			//getAttribute method where you need to pass(objectName and attribute Name)  
			for (MBeanAttributeInfo ai : attributeInfo) {  
				// Only the busy and current thread counts are reported. If the MBean lacks either
				// attribute, that line is simply absent.
				if (ai.getName().equals(THREAD_POOL_CURR_BUSY_ATTRIBUTE)) {
					 threadsBusyCount = mbs.getAttribute(threadPoolObjectName,ai.getName()).toString(); 				   
					 sb.append(ai.getName()).append(": ").append(threadsBusyCount).append(LINE_SEP);
				}
				
				
				if (ai.getName().equals(THREAD_POOL_CURR_COUNT_ATTRIBUTE)) {
					threadsCurrentCount = mbs.getAttribute(threadPoolObjectName,ai.getName()).toString();
					sb.append(ai.getName()).append(": ").append(threadsCurrentCount).append(LINE_SEP);
				}
			} //for loop 
		} catch (Throwable t) {
			// Any failure, such as the MBean not being registered, is logged and noted in the
			// text. Lines already appended stay in the result.
			logger.error("Problem encountered accessing ThreadPool MBean", t);
			sb.append("Problem encountered accessing ThreadPool MBean");
		}
		return sb.toString();
	}     
     
   
}

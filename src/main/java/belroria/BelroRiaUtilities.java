package belroria;

import com.sdicons.json.mapper.MapperException;
import com.sdicons.json.mapper.helper.impl.ArrayMapper;
import com.sdicons.json.mapper.helper.impl.CollectionMapper;

import belroria.subscriber.PurchasePlan;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.logger.SbLogger;
import sb.util.SbFile;
import sb.util.SbUtilities;

public class BelroRiaUtilities {
		
	public static boolean containsMarkup(String sText) {
		
			if (sText.indexOf("<") > -1) {
                return true;
            }
							
			if (sText.indexOf(">") > -1) {
                return true;
            }
		
		return false;		
	}
	
	public static String makeGUID(String sRawText) {
		String sGUID = SbUtilities.replaceSubString(sRawText, " ", "");					
		sGUID = SbUtilities.replaceSubString(sGUID, ":", "_");
		sGUID = SbUtilities.replaceSubString(sGUID, "?", "");		
		sGUID = SbUtilities.replaceSubString(sGUID, "'", "");
		
		return sGUID;
	}
	
	
	public static String getUnescapedText(String sText) {
	    return StringEscapeUtils.unescapeJavaScript(sText);
	}
	
		
	public static String getEscapedText(String sText) {
		sText = SbUtilities.replaceSubString(sText, "\r", " ");
		sText = SbUtilities.replaceSubString(sText, "\n", " ");
		
		final String escaped = StringEscapeUtils.escapeJavaScript(sText); 

		return escaped;
	}

	/**
	 * escapeUnicodeString - convert characters outside the printable ASCII range
	 * to \\uXXXX escape sequences.
	 * 
	 * @param str
	 * @param escapeAscii - escape printable ascii chars as well
	 * @return the escaped string
	 */
	public static String escapeUnicodeString(String str, boolean escapeAscii) {
        StringBuffer ostr = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if(!escapeAscii && ch >= 32 && ch <= 126) {
                ostr.append(ch);
                continue;
            }
            ostr.append("\\u");
            String hex = Integer.toHexString(str.charAt(i) & 0xFFFF);
            for(int j = 0; j < 4 - hex.length(); j++) {
                ostr.append("0");
            }
            ostr.append(hex.toUpperCase(Locale.ENGLISH));
        }
        
        return new String(ostr);
    }
	
	/** Unzip a ZIP file to specified directory
	 * 
	 * @param fileIn ZIP file to read from
	 * @param sBaseDirToUnzip directory to create files into
	 * @throws BelroRiaException if error occurs 
	 */
	public static void unzipFile(File fileIn, String sBaseDirToUnzip) throws BelroRiaException {
		try {
			FileInputStream fis = new FileInputStream(fileIn);
			ZipInputStream source = new ZipInputStream(fis);
			try {
			
			ZipEntry theEntry = null;	
			int DATA_BLOCK_SIZE = 4096;
			
			File baseDir = new File(sBaseDirToUnzip + "/").getCanonicalFile();
			String sBasePath = baseDir.getPath();
			if (!sBasePath.endsWith(File.separator)) {
				sBasePath += File.separator;
			}
			
	        byte[] data = new byte[DATA_BLOCK_SIZE];

			while((theEntry = source.getNextEntry()) != null) {
			    String sName = sBaseDirToUnzip + "/" + theEntry.getName();
			    
			    File fileEntry = new File(sName);
			    
			    String sEntryPath = fileEntry.getCanonicalPath();
			    if (!sEntryPath.startsWith(sBasePath) && !sEntryPath.equals(baseDir.getPath())) {
			    	source.close();
			    	throw new IOException("ZIP entry is outside of the target directory: " + theEntry.getName());
			    }

			    if (theEntry.isDirectory()) {
			    	if (!fileEntry.mkdirs()) {
			    	}
			    } else {
				    if (fileEntry.getParent() != null) {
				    	new File(fileEntry.getParent()).mkdirs();
				    }
			    
					FileOutputStream fos = new FileOutputStream(sName);
					BufferedOutputStream targetStream = new BufferedOutputStream( fos, DATA_BLOCK_SIZE);
		
					try {
					int byteCount = 0;
					while((byteCount = source.read(data, 0, DATA_BLOCK_SIZE)) != -1) {
						targetStream.write(data, 0, byteCount);
					}
					targetStream.flush();
					} finally {
					targetStream.close();
					}
			    }
			}
			} finally {
			source.close();
			}
		} catch(Exception e) {
			throw new BelroRiaException(e, "Error processing ZIP file: " + e.getMessage());
		}
	}
	
	/** Get specified file from inside BELRORIA_HOME
	 * 
	 * @param sRelativePath path to read
	 * @return file contents read as text with \n
	 * @throws BelroRiaException if error occurs
	 */
	public static String importFile(String sRelativePath) throws BelroRiaException {
		String sFile = null;
		try {
			sFile = BelroRiaProperties.getInstance().getBelroRiaHome();
			sFile += "/" + sRelativePath;
			return new SbFile(sFile).getFileContents().toString("\n");
		} catch(Exception e) {
			throw new BelroRiaException(e, "Error importing file: " + sFile);
		}
	}

	public static String getUserNameFromSessionOrCookie(Cookie[] cookies, HttpSession session) {
		String sName = (String)session.getAttribute("memberkey");
		
		if(sName == null || sName.length() == 0) {
			sName = getCookie(cookies, "userkey");
			if(sName != null && sName.length() > 0) {		
				session.setAttribute("memberkey", sName);
			}
		}
	
		return sName;
	}
	
	public static String getCookie(Cookie[] cookies, String sCookieName) {
		if(cookies == null)
			return "";
		
		String sReturn = "";
		Cookie cookie = getCookieObject(cookies, sCookieName);
		if(cookie != null) {
			sReturn = cookie.getValue();			
		}
		return sReturn;
	}

	public static Cookie getCookieObject(Cookie[] cookies, String sCookieName) {
		if(cookies != null) {
			for(int i=0;i < cookies.length;i++) {
				if(cookies[i].getName().equals(sCookieName)) {
					return cookies[i];
				}
			}
		}		
		return null;
	}
	
	/** look for the specified property in the request object. If it is not present then
	 *  look for it in the cookies.
	 *  
	 */
	public static String getPropertyOrCookie(String sPropName, HttpServletRequest request) {
        String sVal = request.getParameter(sPropName);

        if(sVal == null || sVal.length() == 0) {
        	sVal = getCookie(request.getCookies(),sPropName);
		
        if(sVal != null) {
        	try {
        	sVal = URLDecoder.decode(sVal, "UTF-8");
        	} catch(UnsupportedEncodingException uee) {
        		SbLogger.postMessage(uee);
        	}
        }
        }
		return sVal;		
	}

	public static String getCookiesAsString(Cookie[] cookies) {
		StringBuffer sb = new StringBuffer();
		
		for(Cookie c : cookies) {
			sb.append(c.getName() + "=" + c.getValue() + " ");
		}
		
		return sb.toString();
	}

	/** Add a path to the src attributes in XML lump.
	 * Allow for multiple path methodologies by prefixing
	 * the specified path to the src attributes in the XML
	 * except where the src contains a full path (i.e.,
	 * those that start with a /)
	 * 
	 * @param path The path to prefix
	 * @param sXML The input XML string
	 * @return the new XML string
	 */
	static public String makeAbsolutePaths(String path, String sXML) {
		int iIndexCurrent = 0;

		String sStartOfSrc;
		String sEndOfSrc;
		
		while(sXML != null) {
			int iIndexSrc = sXML.indexOf("src=\"",iIndexCurrent);
			
			if(iIndexSrc == -1) {
				break;
			}
			
			sStartOfSrc = sXML.substring(0,iIndexSrc);
			sEndOfSrc = sXML.substring(iIndexSrc+5);
			
			if(!sEndOfSrc.startsWith("/")) {
				sXML = sStartOfSrc + "src=\"" + path + "/" + sEndOfSrc;				
			}
			
			iIndexCurrent = iIndexSrc+5;
		}
		return sXML;
	}

	/** create a prefix path for all static references that are given with an
	 *  absolute path.  The relative string should contain a path ending with '/'
	 *  that will address the root of the server directory node that contains the
	 *  'static' and 'dynamic' roots
	 *  
	 *  
	 * @param html
	 * @param relative
	 * @return the html with the static references rewritten
	 */
	public static String setRelativeDepth(String html, String relative) {
		
		html = setRelativeDepth('"', html,relative);
		html = setRelativeDepth('\'', html,relative);
		
		return html;
	}
	
	private static String setRelativeDepth(char dq, String html, String relative) {
		String sd = BelroRiaProperties.getInstance().getStaticDir();
		
		html = SbUtilities.replaceSubString(html,dq+"/images/", dq+relative+"images/");
		html = SbUtilities.replaceSubString(html,dq+"/pages/", dq+relative+"pages/");
		html = SbUtilities.replaceSubString(html,dq+"/styles/", dq+relative+"styles/");
		html = SbUtilities.replaceSubString(html,dq+"/js/", dq+relative+"js/");
		html = SbUtilities.replaceSubString(html,dq+sd+"/", dq+relative+sd.substring(1)+"/");
		html = SbUtilities.replaceSubString(html,dq+"/gt/", dq+relative+"gt/");
		html = SbUtilities.replaceSubString(html,dq+"/games/", dq+relative+"games/");
		
		return html;		
	}

	/** truncate string to len characters
	 * 
	 * @param len
	 * @param v
	 * @return the truncated string
	 */
	public static String truncate(int len, String v) {
		if (v.length() > len)
			return  v.substring(0,len-2) + "..";
		else
			return v;
	}
	
	/** return boolean from string taking into account
	 *  values other that true|false.  For instance
	 *  yes => true.
	 *
	 * @param sBool
	 * @return the boolean value
	 */
	static public boolean getBoolean(String sBool) {
		if(sBool != null) {
			if(sBool.equalsIgnoreCase("yes")) {
				return true;
			}		
		}
		return SbUtilities.getBoolean(sBool);
	}


	/** Render array to a JSON string.
	 * 
	 * @param changes
	 */
	public static String getJsonFromArray(Object[] changes) {
		try {
			ArrayMapper collMapper = new ArrayMapper();
			String jsonStr = collMapper.toJSON(changes).render(true);
			
			return jsonStr;
		} catch (MapperException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	/** Render collection to a JSON string.
	 * 
	 * @param coll
	 */
	public static String getJsonFromCollection(Collection coll) {
		try {
			Object[] objs = coll.toArray();
			
			ArrayMapper collMapper = new ArrayMapper();
			String jsonStr = collMapper.toJSON(objs).render(true);
			
			return jsonStr;
		} catch (MapperException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/** simple JSON test
	 * 
	 * Just checks that it starts and ends with {, }
	 * 
	 * @param json
	 * @return true if it looks like a JSON object
	 */
	public static boolean isValidJson(String json) {
		if(json == null || json.length() == 0) {
			return false;
		}

		if(json.charAt(0) == '{' && json.charAt(json.length()-1) == '}') {
			return true;
		}
		return false;
	}

	
	/** Get number of days until months from now. Use negative numbers for past.
	 * 
	 * @param monthsFromNow
	 * @return number of days
	 */
	public static int getNumberOfDaysUntilMonthFromNow(int monthsFromNow) {
		try {
			Date d1 = new Date();
			GregorianCalendar d2 = new GregorianCalendar();
			
			d2.add(GregorianCalendar.MONTH, monthsFromNow);		
			
			long millsInDay = 1000*60*60*24;
			
			int days = (int)((d2.getTimeInMillis()/millsInDay) - (d1.getTime()/millsInDay));
			
			return days;
		}
		catch (Exception e) {
			Logger logger = LoggerFactory.getLogger(PurchasePlan.class);
			logger.info("Error getting number of days", e);
			return 0;
		}
	}

	/** Get date number of days from now. Use negative numbers for past.
	 * 
	 * @param numDays
	 */
	public static Date getDateNumberOfDaysFromNow(int numDays) {
		try {
			
			GregorianCalendar d2 = new GregorianCalendar();
			
			d2.add(GregorianCalendar.DAY_OF_YEAR, numDays);		
					
			return d2.getTime();
		}
		catch (Exception e) {
			Logger logger = LoggerFactory.getLogger(PurchasePlan.class);
			logger.info("Error getting date from number of days since now.", e);
			return null;
		}		
	}
	
}

/*
 * Describes one textbook and turns its stored attributes into display strings and HTML link
 * fragments. The constructor copies its arguments and splits the pipe-delimited feature string
 * into a map with lowercase keys. It then queries the database for the book's default category and
 * category content tags; if either query fails, it logs the failure instead of throwing. Feature
 * links look up a shared static table of known features, add an entry for any unknown name, and
 * wrap the text in an overlib mouseover. The Availability feature decides whether the index URL,
 * link text and image point at solutions or at a placeholder.
 */
package belroria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;
import sb.util.SbException;
import sb.util.SbStringList;
import sb.util.SbUtilities;

public class BookInfo {
	String 	_sBookKey;
	String 	_sTitle;
	String 	_sAuthor;
	String 	_sCopyRight;
	String 	_sPublisher;
    String  _sEdition;
	String 	_sImageFile;
	String 	_sImageThumbNail;
	String 	_sIndexType;	 // "gt", "bookindex" or "booklist"
	String 	_sComments;
	String 	_sSolutionLink;	 // url to complete solutions 
	
	int		_gradeLevel;     // grade level book is for
	boolean _isControlled;   // is problist controlled?
	
	/**
	 * Set only when a category flagged is_default is joined to this book; otherwise it stays null.
	 */
	String             _sDefaultCategory;
    /**
     * Created lazily on the first category content row, so it stays null, not empty, for a book
     * with no content.
     */
    Map<String,String> _categoryContentMap;

	/**
	 * Maps the first '='-separated token of each feature, lowercased, to its second token with
	 * case kept.
	 */
	Map 	_featureMap;
	/**
	 * Raw pipe-delimited name=text string, parsed again on every getFeatures and hasFeature call.
	 */
	String 	_sFeatures;
	
	/**
	 * A null or empty value makes getTutorTemplate return its built-in default path.
	 */
	String	_tutorTemplate;
	
	public BookInfo() {}
	public BookInfo(
			String sKey, 
			String sTitle, 
			String sAuthor, 
			String sPublisher, 
			String sEdition,
			String sCopyRight, 
			String sImageFile, 
			String sThumbNail, 
			String sIndexType, 
			String sComments,
			boolean isControlled,
			String  sSolutionLink, 
			String  sFeatures,
			String tutorTemplate,
			int gradeLevel
		) {		
		_sBookKey = sKey;
		_sTitle = sTitle;
		_sAuthor = sAuthor;
		_sPublisher = sPublisher;
		_sEdition = sEdition;
		_sCopyRight = sCopyRight;
		_sImageFile = sImageFile;
		_sImageThumbNail = sThumbNail;
		_sIndexType = sIndexType;
		_sComments = sComments;
		_isControlled = isControlled;
		_sSolutionLink = sSolutionLink;
		
		_featureMap = new HashMap();
		_sFeatures = sFeatures;
		
		_tutorTemplate = tutorTemplate;
		
		_gradeLevel = gradeLevel;
		
		// Only the key is lowercased here, so getFeatureText must lowercase its lookup name to
		// find an entry.
		SbStringList sbl = new SbStringList(sFeatures,"|");
		for(int i=0;i<sbl.getCount();i++) {
			_featureMap.put(SbUtilities.getToken(sbl.getElementAt(i).toLowerCase(),1,"="),
							SbUtilities.getToken(sbl.getElementAt(i),2,"="));
		}
		
		// get default category
		try {
			// Both loads share one try, so a failure in the default-category query also skips the
			// content map and leaves it null.
			loadDefaultCategory(sKey);
            loadCategoryContentMap(sKey);
		} catch (Exception e) {
			LoggerFactory.getLogger(this.getClass()).info("Could not get default category",e);
		}
		
	}
	
	public String getComments() {
		return _sComments;
	}
	
	public String getTextCode() { return _sBookKey; }

	public int getGradeLevel() { return _gradeLevel; }

	public String getDefaultCategory() {
		return _sDefaultCategory;
	}

	public String getTitle() { return _sTitle; }
	
	/**
	 * Appends ", edition" only for a non-empty edition; for example, title Algebra with edition
	 * 3rd gives "Algebra, 3rd".
	 */
	public String getTitlePlusEdition() {
		if (_sEdition != null && _sEdition.length()>0) {
			return _sTitle + ", " + _sEdition;
		}
		return _sTitle; 
	}
	
	public String getIndexType() { return _sIndexType; }
	public String getAuthor() { return _sAuthor; }
	public String getPublisher() { return _sPublisher; }
	
	/**
	 * The edition goes in parentheses only when non-empty; for example, publisher X with edition
	 * 2nd gives "X (2nd)".
	 */
	public String getPublisherEdition() { 
		if (_sEdition != null && _sEdition.length()>0) {
			return _sPublisher + " ("+_sEdition+")";
		}
		return _sPublisher; 
	}
	
	/**
	 * Falls back to the book key when no solution link is stored.
	 */
	public String getSolutionLink() {
		if (_sSolutionLink != null && _sSolutionLink.length()>0) {
			return _sSolutionLink;
		}
		return _sBookKey;
	}
	
	public String getEdition() { return _sEdition + " " + _sCopyRight; }
	public String getCopyRight() { return _sCopyRight; }
	public String getImageFile() { return _sImageFile; }
	/**
	 * The thumbnail file name is lowercased, and null passes through unchanged.
	 */
	public String getThumbNail() { return _sImageThumbNail!=null?_sImageThumbNail.toLowerCase():null; }
	public boolean isControlled() { return _isControlled; }
    
	public Map<String,String> getCategoryContentMap() {
		return _categoryContentMap;
	}
	
	/**
	 * An absent Availability entry yields an empty string.
	 */
	public String getAvailability() {
		return getFeatureText("Availability");
	}
	
	public String getFeatures() {
		return getFeatures(false);
	}
	
	/** Returns the features of the book in a string with HTML for each feature.
	 *  The "Spanish" feature is skipped.
	 *  
	 * @param useFeatureNameAsDisplay, if true use the feature name as the display text
	 *        otherwise use the feature's display text (icon) 
	 * @return HTML for all feature links
	 */
	public String getFeatures(boolean useFeatureNameAsDisplay) {
		// Walks the raw string instead of the map, so names keep their stored case and the links
		// keep their stored order.
		SbStringList sbl = new SbStringList(_sFeatures,"|");
		sbl.setHead();
		String featuresHTML = "";		
		while(sbl.isMore()) {
			String feature = sbl.getNext();	
			
			String fname = SbUtilities.getToken(feature,1,"=");
			if(fname.equalsIgnoreCase("spanish")) {
				continue;
			}
			String ftxt = SbUtilities.getToken(feature,2,"=");
			// Commas separate entries only in name mode; icon links are concatenated with nothing
			// between them.
			if(useFeatureNameAsDisplay && featuresHTML.length() >0) {
				featuresHTML += ", ";
			}
			featuresHTML += createFeatureLink(fname,ftxt, useFeatureNameAsDisplay);
		}
		// A non-breaking space is returned when nothing was emitted, for example when the string
		// is empty or holds only Spanish.
		if (featuresHTML.length() == 0)
			featuresHTML = "&nbsp;";
		return featuresHTML;
	}
	
	public boolean hasFeature(String feature) {
		// The check ignores case, because both the raw feature string and the queried name are
		// lowercased before the pipe-separated entries are searched.
		SbStringList sbl = new SbStringList(_sFeatures.toLowerCase(),"|");
		boolean hasit = sbl.Search(feature.toLowerCase()) > -1;
		return hasit;
	}
	
	private String getFeatureText(String name) {
		// A missing feature yields an empty string instead of null, so callers can call string
		// methods on the result.
		String value = (String)_featureMap.get(name.toLowerCase());
		return value==null?"":value;
	}
	
	/**
	 * Shared by all instances and grown by createFeatureLink, so lookups and additions synchronize
	 * on the list itself.
	 */
	static List<Feature> __features = new ArrayList<Feature>();
	
	static {
		__features.add(new Feature("Availability", "There will be more solutions available soon", "<img src='/images/sandbox/icon_availability.gif'/>" ));
		__features.add(new Feature("Free", "Password not required to view solutions for this textbook.", "<img src='/images/sandbox/icon_free.gif'/>" ));
		__features.add(new Feature("Calculator", "This text has solutions with Graphing Calculator based solutions", "<img src='/images/sandbox/icon_calculator.gif'/>" ));
		__features.add(new Feature("Lessons", "This text has additional lessons", "<img src='/images/sandbox/icon_lesson.gif'/>" ));
		__features.add(new Feature("Movies", "This text has movies associated with the solutions", "<img src='/images/sandbox/icon_movie.gif'/>" ));
		__features.add(new Feature("Announcement", "Check this out!", "<img src='/images/sandbox/icon_announcement.gif'/>" ));
		// Has no icon, so Feature.getDisplayTxt falls back to the name for its display text.
		__features.add(new Feature("Spanish", "This text has Spanish solutions!" ));        
		__features.add(new Feature("Animations", "This text has solution based animations", "<img src='/images/sandbox/icon_animation.gif'/>" ));
    }
	
	/** Create a HTML link for features text and/or animation icon supplying full text if approriate for popup.
	 * 
	 * @param featureName feature ("Calculator", "Movies", etc.) The function looks up the 
	 * default text if full text is not provided in the description (desc) and the display text (animtion icon). 
	 * @param desc optional full text for popup when mouse over link
	 * @param useFeatureForDisplay use the feature name for the display text
	 * @return full HTML for link
	 */
	 
	private String createFeatureLink(String featureName, String desc, boolean useFeatureForDisplay) {
		Feature feature = null;
		// The search and the append of an unknown feature run under one lock, so two callers
		// cannot both miss the same name and add it twice.
		synchronized (__features) {
		for (int i = 0, t=__features.size(); i < t; i++) {
			// The match is exact and case-sensitive, unlike hasFeature and getFeatureText, so a
			// stored name calculator misses Calculator and is registered as a new feature.
			if (__features.get(i).name.equals(featureName)) {
				feature = __features.get(i);
				break;
			}
		}
		if (feature == null) {
			LoggerFactory.getLogger(this.getClass()).warn(
					"Unknown feature '" + featureName + "'");
			// An unknown name serves as its own description and display text and is kept for later
			// calls.
			feature = new Feature(featureName, featureName);
			__features.add(feature);
		}
		}
		String onmouseover="";
		
				
		// Supplied text is escaped with BelroRiaUtilities before it goes into the mouseover;
		// default text from the table is used as stored.
		if (desc != null && desc.length() > 0) {
			desc = BelroRiaUtilities.getEscapedText(desc);
		} else {
			desc = feature.getDefaultTxt();
		}

		// For Announcement with no description, this yields overlib("<p>Check this out!</p>",
		// FGCLASS, "ol_default_style").
		onmouseover = "overlib(\"<p>"+desc+"</p>\", FGCLASS, \"ol_default_style\")";
		
		String featureHTML = useFeatureForDisplay?feature.getName():feature.getDisplayTxt();
		
		// onclick returns false, so the href='#' link does not navigate; only the mouseover and
		// mouseout handlers act.
		String x =  "<a href='#' onclick='return false' onmouseover='" + onmouseover + "' onmouseout='nd();'>" + featureHTML + "</a>";

		return x;
	}
	
	/**
	 * Returns an href attribute fragment, not a bare URL. It is null when the index type is null
	 * or is none of gt, bookindex or booklist.
	 */
	public String getBookIndexUrl() {
		String sd = BelroRiaProperties.getInstance().getStaticDir();
		String booindexPath = BelroRiaProperties.getInstance().getStaticBookIndexesDir();
		String libraryPath = BelroRiaProperties.getInstance().getStaticLibraryDir();
		
		String path=null;
		
		if (_sIndexType != null) {
						
			// An unavailable book gets an inert link whatever its index type.
			if(!isAvailable()) {
				path = "href='#' onclick='return false'";
			} else if (_sIndexType.equals("gt")) {
				path = "href='" + sd + "/gt/" + _sBookKey + "/index.html'";
			} else if (_sIndexType.equals("bookindex")) { // BELRORIA textbook
				path = "href='" + booindexPath + "/" + _sBookKey + "/index.html'";
			} else if (_sIndexType.equals("booklist")) { // BELRORIA book list
				// The booklist file name derives from the title through makeGUID, then
				// getValidUrl, then lowercasing and removing colons, with -library.html appended
				// under the library directory.
				String category = BelroRiaUtilities.makeGUID(getTitle());
				category = SbUtilities.getValidUrl(category).toLowerCase();
				category = category.replaceAll(":","");
				path = "href='" + libraryPath + "/" + category + "-library.html'";
			}
		}
        return path;
    }
	
	/**
	 * Returns false exactly when the Availability text begins with "available", ignoring case. A
	 * missing entry gives an empty string, so that book counts as available.
	 */
	private boolean isAvailable() {
		String available = getFeatureText("availability");
        if(available.toLowerCase().startsWith("available")) {
		    return false;
		} else {
			return true;
		}
	}
	
	/**
	 * A gt index type replaces either availability text with Contents; bookindex and booklist keep
	 * the availability-based text.
	 */
	public String getBookIndexLinkText() {
		String image = "View Solutions";
		if (!isAvailable()) {
			image = "Not Available";
		}
		if (_sIndexType != null) {
			if (_sIndexType.equals("gt")) {					
				image = "Contents";
			} else if (_sIndexType.equals("bookindex") || _sIndexType.equals("booklist")) { // belroria bookindexes
			}
		}
		return image;
	}
	
	/**
	 * As with the link text, gt replaces either availability image with the contents image.
	 */
	public String getBookIndexLinkImage() {
		String image = "/images/trifco/view_solutions-94x18.gif";
		if(!isAvailable()) {
			image = "/images/trifco/no-solutions-94x18.gif";
		}
		if (_sIndexType != null) {
			if (_sIndexType.equals("gt")) {				
				image = "/images/trifco/contents-64x18.gif";
			} else if (_sIndexType.equals("bookindex") || _sIndexType.equals("booklist")) { // belroria bookindexes
			}
		}
		return image;
	}
	
	public String getTutorTemplate() {
		return (_tutorTemplate != null && _tutorTemplate.length()>0)?_tutorTemplate : "/web/tutor/tutor5.html";						
	}
	
	public String getTutorDataTemplate() {
		return "/web/tutor/solution_data.js";
	}
	
	/**
	 * Stamps STATIC_INDEX_WRITTEN with the database's now() for this book key; any failure,
	 * including getting the connection, is logged and swallowed.
	 */
	public void setStaticIndexesWritten() {
		try {
			Connection conn = BelroRiaProperties.getInstance()
					.getDataSourceObject().getSbDBConnection()
					.getConnection();
			PreparedStatement st = conn.prepareStatement("update BOOKINFO set STATIC_INDEX_WRITTEN = now() where textcode = ?");
			st.setString(1, _sBookKey);
			st.executeUpdate();
					
		} catch (Exception e) {
			SbLogger.postMessage(e);
		} 

	}
	
	/**
	 * With no matching row the field keeps its prior value; with several rows, the first one
	 * returned supplies the category.
	 */
	private void loadDefaultCategory(String sKey) throws SbException {
		
		String sql = "select b.textcode,c.category " +
				     " from   BOOKINFO b, BOOKINFO_CATEGORIES bc, CATEGORIES c " +
				     " where  b.textcode = bc.textcode " +
				     " and    bc.category = c.category " +
				     " and    c.is_default = 1 " +
				     " and b.textcode = ?";
		
		PreparedStatement ps = null;
		try {
			ps = prepareForBook(sql, sKey);
			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				_sDefaultCategory = rs.getString("category");
			}
		} catch (RuntimeException e) {
			// Runtime exceptions pass through unchanged and checked ones are wrapped, so the
			// method only declares SbException while the constructor's catch logs either kind.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Under JDBC, closing the statement also closes the ResultSet it produced.
			closeStatement(ps);
		}
	}
	
	/**
	 * Prepares a query whose only parameter is the book key; the caller owns the returned
	 * statement and must close it.
	 */
	private PreparedStatement prepareForBook(String sql, String sKey) throws Exception {
		Connection conn = BelroRiaProperties.getInstance()
				.getDataSourceObject().getSbDBConnection()
				.getConnection();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, sKey);
		return ps;
	}
	
	/**
	 * Close failures are logged and not rethrown, so they cannot replace an exception already
	 * leaving the query.
	 */
	private void closeStatement(PreparedStatement ps) {
		if (ps != null) {
			try {
				ps.close();
			} catch (Exception e) {
				SbLogger.postMessage(e);
			}
		}
	}
	
	/**
	 * Joins through BOOKINFO_CATEGORIES, so tags from every category the book belongs to are
	 * collected.
	 */
	private static final String CATEGORY_CONTENT_SQL = 
        "SELECT cc.tag, cc.content " +
        "FROM CATEGORY_CONTENT cc, BOOKINFO b, BOOKINFO_CATEGORIES bc " +
        "WHERE cc.category = bc.category " +
        "AND bc.textcode = b.textcode " +
        "AND b.textcode = ?";

    private void loadCategoryContentMap(String sKey) throws SbException {
        String sql = CATEGORY_CONTENT_SQL;
        
        PreparedStatement ps = null;
        try {
        	ps = prepareForBook(sql, sKey);
        	ResultSet rs = ps.executeQuery();
        	while(rs.next()) {
        		if(_categoryContentMap == null) {
        			_categoryContentMap = new HashMap<String,String>();
        		}
        		// A tag that appears in more than one category keeps the content of the last row
        		// read, because put overwrites.
        		_categoryContentMap.put(rs.getString("tag"), rs.getString("content"));
        	}
        } catch (RuntimeException e) {
        	throw e;
        } catch (Exception e) {
        	throw new RuntimeException(e);
        } finally {
        	closeStatement(ps);
        }
    }
}

/*
 * Identifies a textbook problem by book, chapter, section, problem set, problem number and page,
 * built from explicit values, a record set row, or a delimited token string. The GUID, formed by
 * joining those fields with underscores and passing the result through makeGUID, is cached on
 * first use and drives toString, equals and hashCode, so two ProblemIDs are equal exactly when
 * their GUIDs match. The path helpers combine the same fields with directories read from
 * BelroRiaProperties. Grade level and book info are looked up in BookInfoManager by book title,
 * and a tutor title can be attached after construction.
 */
package belroria;

import java.util.Hashtable;

import sb.client.data.SbRecordSetRow;
import sb.util.SbException;
import sb.util.SbMessage;
import sb.util.SbUtilities;

public class ProblemID {

	String _sBook;
	String _sChapter;
	String _sSection;
	String _sProblem;
	String _sSet;
	int _iPageNumber;

	String _sStatement;
	String _sStatementFigure;
	
	/**
	 * Cached GUID that stays null until getGUID first runs; changing any identifying field after
	 * that does not update it.
	 */
	String _sGUID;
	
	String _tutorTitle;
	
	public ProblemID(String sBook, String sChapter, String sSection, String sProblem, String sSet, int iPageNumber, String sStatement, String sStatementFigure) {
		_sBook = sBook;
		_sChapter = sChapter;
		_sSection = sSection;
		_sProblem = sProblem;
		_sSet = sSet;
		_iPageNumber = iPageNumber;
				
		// A null statement becomes an empty string, so every constructor that delegates here
		// yields a non-null statement; the token-string constructor does not set the statement or
		// the figure.
		_sStatement = sStatement == null ? "" : sStatement;
		_sStatementFigure = sStatementFigure;
	}
	
	
	public ProblemID(String sBook, String sChapter, String sSection, String sProblem, String sSet, int iPageNumber) {
		this(sBook, sChapter, sSection, sProblem, sSet, iPageNumber, null, null);
	}
	
	public ProblemID(SbRecordSetRow row) throws SbException {
		this( row.getString("BOOKTITLE"),
				row.getString("CHAPTERTITLE"),
				row.getString("SECTIONTITLE"),
				row.getString("PROBLEMNUMBER"),
				row.getString("PROBLEMSET"),
				SbUtilities.getInt(row.getColumnValue("PAGENUMBER")));		
	}
	
	public ProblemID(String sTokenizedString) {
		this(sTokenizedString, '_');
	}
	
	/**
	 * Token positions follow the GUID order, with set before problem, so a string such as
	 * Alg1_3_2_A_7_45 gives book Alg1, chapter 3, section 2, set A, problem 7 and page 45. A
	 * letter delimiter is lowercased before tokenizing.
	 */
	public ProblemID(String sTokenizedString, char cDelimiter) {
		String sDelimiter = Character.toString(cDelimiter).toLowerCase();
		_sBook 		= SbUtilities.getToken(sTokenizedString,1, sDelimiter);
		_sChapter 	= SbUtilities.getToken(sTokenizedString,2, sDelimiter);
		_sSection 	= SbUtilities.getToken(sTokenizedString,3, sDelimiter);
		_sSet 		= SbUtilities.getToken(sTokenizedString,4, sDelimiter);
		_sProblem 	= SbUtilities.getToken(sTokenizedString,5, sDelimiter);
		_iPageNumber = SbUtilities.getInt(SbUtilities.getToken(sTokenizedString,6, sDelimiter));
	}
		
	public String getPathToXML() {
		String sPath = BelroRiaProperties.getInstance().getBelroRiaHome();
		
		// Only the problem number goes into the path, so the book, chapter and section do not
		// affect which problem.xml is read.
		String sFullPath = sPath + "/problems/" + _sProblem + "/problem.xml";
		return sFullPath;
	}
	

	public String getStatement() {
		return _sStatement;
	}

	public String getStatementFigure() {
		return _sStatementFigure;
	}
	
	public String getGUID() {
		if(_sGUID == null) {
			// The order here, with set before problem and page last, matches the token order the
			// string constructors read.
			_sGUID = BelroRiaUtilities.makeGUID(_sBook + "_" + _sChapter + "_" + _sSection + "_" + _sSet + "_" + _sProblem + "_" + _iPageNumber);
		}
		return _sGUID;
	}

	/*
	 * Solution path that always ends with '/'
	 */
	public String getSolutionPath_new() {
		// makeGUID removes spaces, question marks and apostrophes and turns colons into
		// underscores, but it keeps slashes as separators. For example, book Alg 1, chapter Ch:2,
		// section S and set A give Alg1/Ch_2/S/A/.
		String path = BelroRiaUtilities.makeGUID(_sBook + "/" + _sChapter + "/" + _sSection + "/" + _sSet);
		if (!path.endsWith("/"))
			path += "/";
		return path;
	}
	
	
	public String getSolutionPath() {
		return BelroRiaUtilities.makeGUID(_sBook + "/" + _sChapter + "/" + _sSection + "/" + _sSet);
	}
	
	public int getGradeLevel() throws BelroRiaException {
		return BookInfoManager.getInstance().getBookInfo(_sBook).getGradeLevel();
	}
	
	public String getSolutionPath_Full() {
		
		final String ss = BelroRiaProperties.getInstance().getStaticBookIndexesDir();
		
		// The book title is inserted without makeGUID, so spaces in it remain, while the fragment
		// carries the cleaned GUID.
		final String s = ss + "/" + getBook() +
		"/index.html#" + "pid=" + getGUID();
		
		return s;
	}
	
	
	public String getSolutionPath_DirOnly(final String solDir) {
		String ss = BelroRiaProperties.getInstance().getStaticDir()+"/"+solDir;
		
		// The result has the form staticDir/solDir/book/chapter/section/set/GUID, with the middle
		// segments cleaned by makeGUID.
		String s = ss + "/" + getSolutionPath() + "/" + getGUID();
		
		return s;
	}
		
	
	public BookInfo getBookInfo() throws Exception {
		return BookInfoManager.getInstance().getBookInfo(getBook());
	}
	public String getBook() {
		return _sBook;
	}
	public String getChapter() {
		return _sChapter;
	}
	public int getPage() {
		return _iPageNumber;
	}
	public String getSet() {
		return _sSet;
	}
	public String getSection() {
		return _sSection;
	}
	public String getProblemNumber() {
		return _sProblem;
	}
	public boolean isProblemNumberEven() {
		return isEven(getProblemNumber());
	}

	
	public static boolean isEven(String num) {
		// A parsed number of zero or below returns false, so such a problem counts as not even.
		final int iNumber = SbUtilities.getNumberFromString(num);
		if (iNumber > 0) {
			return (iNumber % 2 == 0);
		} else
			return false;
	}
	
	/** problem is restricted if its number is 10 or above.
	 *  
	 */
	public boolean isRestricted() {
		final int iNumber = SbUtilities.getNumberFromString(getProblemNumber());
		// The parsed number is compared with 10, so problem 9 is unrestricted and problem 10 is
		// restricted.
		if(iNumber < 10) {
			return false;
		}
		return true;
	}
	public String getProblemSet() {
		return _sSet;
	}
	public int getPageNumber() {
		return _iPageNumber;
	}

	public String toString() {
		String sOut = getGUID();
		return sOut;
	}

	
	/** Get book, chapter sec, setnum, problem number as string.
	 * 
	 */
	public String getFormattedText() {
		return getBook() + ", " + getChapter() + ", " + getSection() + ", " + getProblemSet() + ", " + getProblemNumber();
	}

	/** Get problem data as escaped HTML using hm_problem_index.html template.
	 * 
	 */
	public String getHTMLEscaped() {
		// The page, problem number, set and book title fill the template, and getEscapedText turns
		// line breaks into spaces before JavaScript escaping. An SbException is logged and yields
		// an empty string rather than propagating.
		try {
			Hashtable<String,Object> htRepl = new Hashtable<String,Object>();
			htRepl.put("page", new Integer(getPage()));
			htRepl.put("problemnumber",getProblemNumber());
			htRepl.put("set", getProblemSet());
			htRepl.put("booktitle", getBook());
			
			HmTemplate template = HmTemplateManager.getTemplate(null,"hm_problem_index.html");
			return BelroRiaUtilities.getEscapedText(template.getProcessedText(htRepl));			
		} catch (SbException se) {
			SbMessage.println(se, "Error getting HTML data for problem id");
			
			return "";
		}
	}

	/** Set tutor title in problem
	 * 
	 * @param tt
	 */
	public void setTutorTitle(String tt) {
		_tutorTitle = tt;
	}
	
	/** Get tutor title if set or null.
	 * 
	 * @return tutor title
	 */
	public String getTutorTitle() {
		return _tutorTitle;
	}
	

	/** return ProblemID from record set row 
	 * 
	 * @param row
	 * @return the problem id
	 * @throws SbException
	 */
	public static ProblemID getProblemID(SbRecordSetRow row) throws SbException {
		ProblemID id = new ProblemID( row.getString("BOOKTITLE"),
				row.getString("CHAPTERTITLE"),
				row.getString("SECTIONTITLE"),
				row.getString("PROBLEMNUMBER"),
				row.getString("PROBLEMSET"),
				SbUtilities.getInt(row.getColumnValue("PAGENUMBER")));
		
		return id;
	}
	
	public static ProblemID getProblemID(String booktitle, String chap, String sec, String probnum, String probset, int page) throws SbException {		
		ProblemID id = new ProblemID(booktitle, chap, sec, probnum, probset, page);
		return id;
	}
	
	public static void main(String as[]) {
		// Builds an id from a string that contains no delimiter and checks its evenness; the
		// result is discarded, and only Yes is printed.
		ProblemID id = new ProblemID("test");
		
		id.isProblemNumberEven();
		
		System.out.println("Yes");
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality depends only on the GUID, which keeps it consistent with hashCode; objects of
		// other types fall back to identity comparison.
		if (obj instanceof ProblemID) {
			return getGUID().equals(((ProblemID)obj).getGUID());
		} else {
			return super.equals(obj);
		}
	}

	@Override
	public int hashCode() {
		return getGUID().hashCode();
	}
}

/*
 * Holds one concordance entry (a book with chapter, section, problem set, page and problem
 * numbers) and computes, during construction, the list of problem GUIDs it covers. An entry is
 * built either from separate fields plus an optional source entry, or by parsing one
 * comma-separated string. makeGUIDs chooses the route: a section or problem numbers of "+" cover a
 * whole chapter or section, taken from the source entry's GUIDs or from PROBLEMINDEX rows in
 * SOLUTIONS. Otherwise a ProblemNumberRange is expanded into GUIDs of the form
 * textcode_chapter_section_problemset_number_page, mapped onto the source's GUIDs when there is a
 * source. A source entry must be fully constructed first, because its GUIDs and range are read
 * here; missing problem sets and pages are filled from SOLUTIONS through pooled connections
 * released after each query.
 */
package belroria.concordance;

import belroria.BookInfo;
import belroria.BookInfoManager;
import belroria.BelroRiaException;
import belroria.BelroRiaLogger;
import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;
import belroria.ProblemID;
import belroria.SolutionManager;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.util.SbException;
import sb.util.SbUtilities;

public class ConcordanceEntry {

    /**
     * A "+" in _page, _section or _problemNumbers is a wildcard: page taken from the source GUID
     * or from SOLUTIONS, the whole chapter, or the whole section.
     */
    BookInfo _book;
    String _chapter;
    String _section;
    String _problemset;
    String _page;
    String _problemNumbers;

    /**
     * Entry whose GUIDs are mapped onto this one; null means the GUIDs come from SOLUTIONS for
     * this book alone.
     */
    ConcordanceEntry _source;
    /**
     * Filled only by makeGUIDs, in the order the GUIDs are produced.
     */
    List<String> _guids = new ArrayList<String>();
    /**
     * Set only when neither the section nor the problem numbers is "+", and stays null otherwise,
     * which is why getRange can return null.
     */
    ProblemNumberRange _range;

    /**
     * Set only by the string constructor; makeGUIDs puts it in its error message, so entries built
     * from fields report null there.
     */
    String rangeRaw;

    PreparedStatement _prepSolutions;
    PreparedStatement _pStat;

    /**
     * Leaves every field unset and computes no GUIDs, so getGUIDs returns an empty array.
     */
    public ConcordanceEntry() {
    }

    /**
     * GUIDs are computed here, so construction fails with BelroRiaException on lookup errors or
     * count mismatches.
     */
    public ConcordanceEntry(ConcordanceEntry source, BookInfo book,
            String chapter, String section, String problemset,
            String problemNumbers, String page) throws BelroRiaException {
        super();
        this._source = source;
        this._book = book;
        this._chapter = chapter;
        this._section = section;
        this._problemset = problemset;
        this._problemNumbers = problemNumbers;
        this._page = page;

        // Must run last, after every field it reads has been assigned.
        makeGUIDs();
    }

    /**
     * Parses book,page,chapter.section,problemNumbers,problemset. The book field is required; a
     * missing page or chapter becomes "+", and missing numbers or problem set become empty. For
     * "af1,12,3.2,5-8" the book code is af1, the page 12, the third field 3.2 holds chapter and
     * section, the numbers are 5-8, and there is no problem set.
     */
    public ConcordanceEntry(String range) throws Exception {
        rangeRaw = range;
        String[] p = range.split(",");
        _book = BookInfoManager.getInstance().getBookInfo(p[0]);
        _page = p.length > 1 ? p[1] : "+";
        _chapter = p.length > 2 ? p[2] : "+";
        // The section is read before _chapter is overwritten, because both come from the same
        // combined field.
        _section = SbUtilities.getToken(_chapter, 2, ".");
        _chapter = SbUtilities.getToken(_chapter, 1, ".");
        _problemNumbers = p.length > 3 ? p[3] : "";
        _problemset = p.length > 4 ? p[4] : "";

        makeGUIDs();
    }

    public ProblemNumberRange getRange() {
        return this._range;
    }

    public BookInfo getBook() {
        return _book;
    }

    public String getChapter() {
        return _chapter;
    }

    public String getSection() {
        return _section;
    }

    public String getProblemNumbers() {
        return _problemNumbers;
    }

    public String getProblemSet() {
        return _problemset;
    }

    /**
     * With onlyExisting, each GUID costs a solution load. GUIDs whose lookup throws
     * BelroRiaException are dropped, and the order is kept.
     */
    public String[] getGUIDs(boolean onlyExisting) {
        if (onlyExisting == false) {
            // A new array is made on each call, so callers cannot change _guids through it.
            return _guids.toArray(new String[_guids.size()]);
        }

        List<String> exists = new ArrayList<String>();
        for (String s : _guids) {
            try {
                SolutionManager.getSolution(s);
                exists.add(s);
            } catch (BelroRiaException hme) {
            }
        }

        return exists.toArray(new String[exists.size()]);
    }

    /**
     * Unfiltered form; makeGUIDs uses it to read a source entry's GUIDs.
     */
    public String[] getGUIDs() {
        return getGUIDs(false);
    }

    /**
     * Three routes, each returning once its list is complete: a section of "+" covers the chapter,
     * problem numbers other than "+" expand a range, and problem numbers of "+" cover the section.
     */
    private void makeGUIDs() throws BelroRiaException {
        try {
            @SuppressWarnings("unused")
            int b = 6;
            // Cleared first so the list holds only what this call produces.
            _guids.clear();
            //
            // use guid of source only, must match total count of dest counts
            //
            if (_section.equals("+")) {

                // if source relationship then each value in range list of source
                // is assigned to corresponding value in list of destination problem numbers
                if (_source != null) {
                    // Each source GUID is rebuilt by createGUID with this entry's book and
                    // chapter, keeping the source's count and order.
                    String[] guids = _source.getGUIDs();
                    for (int i = 0; i < guids.length; i++) {
                        // @formatter:off
                        _guids.add(createGUID(guids[i]));
                        // @formatter:on
                    }
                    return;
                } else {
                    // Without a source, every solution in the chapter is listed. CONVERT to SIGNED
                    // sorts the numbers numerically, so 9 comes before 10, and PROBLEMNUMBER then
                    // orders rows whose numeric values are equal.
                    _guids.addAll(lookupProblemIndexes(
                            "select PROBLEMINDEX, CONVERT(PROBLEMNUMBER, SIGNED) AS PN_NUM "
                                    + " FROM SOLUTIONS "
                                    + " WHERE BOOKTITLE = ?"
                                    + " AND CHAPTERTITLE = ?"
                                    + " ORDER BY CHAPTERTITLE, SECTIONTITLE, PROBLEMSET, PN_NUM, PROBLEMNUMBER",
                            _book.getTextCode(), _chapter));
                    return;
                }
            } else if (_problemNumbers.equals("+") == false) {

                // The range is stored before any check, because the source-count check and the
                // getRange calls below read it.
                _range = new ProblemNumberRange(_source, this, _problemNumbers);

                // if source relationship then each value in range list of source
                // is assigned to corresponding value in list of destination
                // problem numbers
                //
                if (_source != null) {
                    // The count check runs only when the range yields real problems. The source
                    // count is its range's problem count, or its GUID count when it has no range;
                    // if the destination yields 4 real problems and the source has 3, construction
                    // fails.
                    int realProblems = _range.getRealProblemNumberRange();
                    if (realProblems > 0) {
                        ProblemNumberRange srcRange = _source.getRange();
                        int srcCount = srcRange != null ? srcRange.getProblems().length
                                : _source.getGUIDs().length;
                        if (realProblems != srcCount) {
                            throw new BelroRiaException(
                                    "Number of destination problems ("
                                            + realProblems + ")"
                                            + " does not match source problem number count ("
                                            + srcCount + ")");
                        }
                    }
                }

                int ii = 8;
                // The expanded destination problem numbers; their count decides which mapping
                // below applies.
                String[] probnums = _range.getRangeValues();
                if (_source == null) {
                    // Without a source, a missing problem set is looked up from these problem
                    // numbers and becomes empty if none is found.
                    if (_problemset == null || _problemset.length() == 0) {
                        _problemset = lookupProblemSet(probnums);
                    }
                    if (_problemset == null) {
                        _problemset = "";
                    }
                } else {
                    /*
                     * If doing subproblems make sure src subprob range and dest subprob range match
                     * 
                     * @formatter:off
                     * 
                     * Allow:
                     * 
                     * Src: 91,1, 4.1.4, 1c+, +
                     * 
                     * 91,1,2.1.8, 4.4, 1a+, +, +
                     * 
                     * Disallow:
                     * 
                     * Src: 91,1, 4.1.4, 1c+, +
                     * 
                     * BAD : Dest: 91,1,2.1.8, 1a-6, +, +, +
                     * 
                     * So if source is subproblem, destination must have submatching range values:
                     * blank or numbers are OK as destination range values
                     * @formatter:on
                     */  

                    String srcSub = _source.getRange() != null
                            ? _source.getRange().getStart().getSubProblem() : null;
                    String destSub = getRange().getStart().getSubProblem();
                    // Lengths are compared only when the source range starts at a sub-problem, the
                    // source has more than one GUID, and the destination range also starts at a
                    // sub-problem.
                    if (srcSub != null && srcSub.length() > 0 && _source.getGUIDs().length > 1) {
                        if (destSub != null && destSub.length() != 0) {

                            // if src range values and dest range values are different lengths
                            //
                            if (_source.getRange().getRangeValues().length != getRange().getRangeValues().length) {
                                throw new BelroRiaException("DEST subproblem range must match SRC subproblem range");
                            }
                        }
                    }

                    // With a source, the problem set comes from the given value, then the single
                    // non-empty one in this section, then the source entry's, then empty. A
                    // section with several problem sets throws here.
                    if (_problemset == null || _problemset.length() == 0) {
                        _problemset = lookupProblemSetFromSection();
                    }
                    if (_problemset == null) {
                        _problemset = _source.getProblemSet();
                    }
                    if (_problemset == null) {
                        _problemset = "";
                    }
                }

                // get text code (eg. 'af1')
                String textcode = _book.getTextCode();

                // if only ONE source and ONE dest problem
                // number
                if (_source != null) {
                    // Three mappings are tried in order: one to one, equal counts position by
                    // position, then many source GUIDs onto consecutive destination numbers.
                    String[] sourceGUIDs = _source.getGUIDs();
                    // A single source and a single destination map directly. A page of "+" takes
                    // the page from the source GUID.
                    if (sourceGUIDs.length == 1 && probnums.length == 1) {
                        String guid = textcode + "_" + _chapter + "_"
                                + _section + "_" + _problemset + "_"
                                + probnums[0] + "_" + getPage(sourceGUIDs[0]);
                        _guids.add(guid);
                        return;
                    }

                    // With equal counts, each GUID's page is this entry's page, or for "+" the
                    // page of the source GUID at the same position.
                    if (sourceGUIDs.length == probnums.length) {
                        // map each source GUID to the destination problem number at the same position
                        for (int i = 0; i < sourceGUIDs.length; i++) {
                            ProblemID pid = new ProblemID(sourceGUIDs[i]);
                            String pageNumber = "";
                            if (_page.equals("+")) {
                                pageNumber = Integer.toString(pid.getPage());
                            } else {
                                pageNumber = _page;
                            }
                            String guid = textcode + "_" + _chapter + "_"
                                    + _section + "_" + _problemset + "_"
                                    + probnums[i] + "_" + pageNumber;
                            _guids.add(guid);
                        }
                        return;
                    }

                    // handle multiple number to one number relationship
                    //
                    // try to use letters for the number but handle case where
                    // numbers only are in source
                    //
                    String idLast = "";
                    boolean inSub = false;
                    int lastNum = 0;
                    // from problem number range to destination
                    int nid = _range.getStart().getProblemNumberInt();

                    for (int i = 0; i < sourceGUIDs.length; i++) {
                        ProblemID pid = new ProblemID(sourceGUIDs[i]);

                        // get letter from BACK of problem number

                        String id = ProblemNumberRange.getSubProblemLetter(pid
                                .getProblemNumber());
                        if (id == null) {
                            id = "";
                        }

                        int mainPid = SbUtilities.getNumberFromString(pid
                                .getProblemNumber());

                        // lastNum starts at 0, and the i > 0 guard keeps the first source GUID on
                        // the start number.
                        if (mainPid != lastNum) {
                            lastNum = mainPid;
                            inSub = true;
                            if (i > 0) {
                                nid++;
                            }
                        }

                        // using letters
                        String guid = textcode + "_" + _chapter + "_"
                                + _section + "_" + _problemset + "_" + nid + id
                                + "_" + getPage(sourceGUIDs[i]);
                        _guids.add(guid);

                    }
                    return;
                } else {
                    Map pageNumberMap = null;
                    if (_page.equals("+")) {
                        // Without a source and with page "+", pages come from SOLUTIONS keyed by
                        // problem number; otherwise every GUID uses _page read as a number.
                        pageNumberMap = lookupPageNumbers(probnums);
                    }

                    for (int i = 0; i < probnums.length; i++) {
                        int pageNumber = 0;
                        if (pageNumberMap != null) {
                            pageNumber = SbUtilities
                                    .getInt(pageNumberMap.get(probnums[i]));
                        } else {
                            pageNumber = SbUtilities.getInt(_page);
                        }
                        String guid = textcode + "_" + _chapter + "_"
                                + _section + "_" + _problemset + "_"
                                + probnums[i] + "_" + pageNumber;
                        // Only this no-source branch passes the GUID through
                        // BelroRiaUtilities.makeGUID.
                        guid = BelroRiaUtilities.makeGUID(guid);
                        _guids.add(guid);
                    }
                    return;
                }
				// problem numbers == "+" (map 1:1)
				
			} else {
				// Problem numbers of "+" follow the same route as the chapter case, but limited to
				// this section and with no count check against the source.
				if (_source != null) {
					String[] guids = _source.getGUIDs();
					for (int i = 0; i < guids.length; i++) {
                        // @formatter:off
						_guids.add(createGUID(guids[i]));
                        // @formatter:on
					}
				} else {
					_guids.addAll(lookupProblemIndexes(
							"select PROBLEMINDEX, CONVERT(PROBLEMNUMBER, SIGNED) AS PN_NUM "
									+ "FROM SOLUTIONS "
									+ " WHERE BOOKTITLE = ?"
									+ " AND CHAPTERTITLE = ?"
									+ " AND SECTIONTITLE = ?"
									+ " ORDER BY SECTIONTITLE, PROBLEMSET, PN_NUM, PROBLEMNUMBER",
							_book.getTextCode(), _chapter, _section));
				}
				return;
			}
		} catch (BelroRiaException he) {
            he.printStackTrace();
			throw new BelroRiaException(he, "Error processing entry: " + rangeRaw + ", " + he.getMessage());
		} catch (Exception e) {
			// Any other exception, SQL errors included, is wrapped with a generic message.
			throw new BelroRiaException(e, "Error creating GUIDs");
		}
	}

    /**
     * Maps each found problem number to its page string; numbers with no row are simply absent.
     * Placeholders follow the three fixed parameters, so the i-th number binds at index 4 + i.
     */
    private Map lookupPageNumbers(String[] probnums) throws Exception {
        String inlist = getProbNumInList(probnums);
        String sql = "select PROBLEMNUMBER, PAGENUMBER  from SOLUTIONS " + " where BOOKTITLE = ?"
              + " AND CHAPTERTITLE = ? " 
              + " AND SECTIONTITLE = ?"
              + " AND PROBLEMNUMBER in (" + inlist + ")";

        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = HMConnectionPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, _book.getTextCode());
            stmt.setString(2, _chapter);
            stmt.setString(3, _section);
            for (int i = 0; i < probnums.length; i++) {
                stmt.setString(4 + i, probnums[i]);
            }
            ResultSet rs = stmt.executeQuery();
            Map mapPageNumbers = new HashMap();
            while (rs.next()) {
                mapPageNumbers.put(rs.getString("PROBLEMNUMBER"), rs.getString("PAGENUMBER"));
            }
            return mapPageNumbers;
        } finally {
            SqlUtilities.releaseResources(null, stmt, conn);
        }
    }

    /**
     * Binds params in order as strings and returns the PROBLEMINDEX of every row, in the query's
     * order.
     */
    private List<String> lookupProblemIndexes(String sql, String... params) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = HMConnectionPool.getConnection();
            stmt = conn.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stmt.setString(i + 1, params[i]);
            }
            ResultSet rs = stmt.executeQuery();
            List<String> indexes = new ArrayList<String>();
            while (rs.next()) {
                indexes.add(rs.getString("PROBLEMINDEX"));
            }
            return indexes;
        } finally {
            SqlUtilities.releaseResources(null, stmt, conn);
        }
    }

    /**
     * Returns one distinct non-null problem set among the given numbers in this section, logging
     * when there are several or none. With no ORDER BY, the one used is whichever row the database
     * returns first; returns null when none is found.
     */
    private String lookupProblemSet(String[] probNums)
            throws BelroRiaException, SbException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = HMConnectionPool.getConnection();
            String sql = "select DISTINCT PROBLEMSET " + " from SOLUTIONS where BOOKTITLE = ?"
                    + " AND CHAPTERTITLE = ? AND SECTIONTITLE = ? "
                    + " AND PROBLEMNUMBER in (" + getProbNumInList(probNums)
                    + ")" + " AND PROBLEMSET IS NOT NULL";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, _book.getTextCode());
            stmt.setString(2, this._chapter);
            stmt.setString(3, this._section);
            for (int i = 0; i < probNums.length; i++) {
                stmt.setString(4 + i, probNums[i]);
            }

            List<String> psets = new ArrayList<String>();
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                psets.add(rs.getString("PROBLEMSET"));
            }
            if (psets.size() > 1) {
                BelroRiaLogger.logMessage("concordance",
                        "More than one problem set found (using first): "
                                + stmt, "");
            }
            if (psets.size() == 0) {
                BelroRiaLogger.logMessage("concordance",
                        "No problemsets found: " + stmt, "");
                return null;
            }
            return psets.get(0);
        } catch (BelroRiaException hme) {
            // Rethrown unchanged so that only other exceptions get the generic wrapper.
            throw hme;
        } catch (Exception e) {
            throw new BelroRiaException(e, "Error looking up problem set");
        } finally {
            SqlUtilities.releaseResources(null, stmt, conn);
        }
    }

    /**
     * find problem set by looking up section
     * 
     * @return problemset or null
     * @throws BelroRiaException
     * @throws SbException
     */
    private String lookupProblemSetFromSection() throws BelroRiaException,
            SbException {
        // Unlike lookupProblemSet, this ignores problem numbers, drops empty problem sets, and
        // treats more than one result as an error rather than a logged choice.
        String sql = "select DISTINCT PROBLEMSET "
                + " from SOLUTIONS where BOOKTITLE = ?"
                + " AND CHAPTERTITLE = ?"
                + " AND SECTIONTITLE = ?"
                + " AND PROBLEMSET IS NOT NULL" + " AND PROBLEMSET > ''";
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = HMConnectionPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, _book.getTextCode());
            stmt.setString(2, this._chapter);
            stmt.setString(3, this._section);
            ResultSet rs = stmt.executeQuery();
            List<String> psets = new ArrayList<String>();
            while (rs.next()) {
                psets.add(rs.getString("PROBLEMSET"));
            }
            int cnt = psets.size();
            if (cnt == 0) {
                return null;
            }

            if (cnt > 1) {
                throw new BelroRiaException("More than one destination problemset found");
            }

            return psets.get(0);
        } catch (BelroRiaException hme) {
            throw hme;
        } catch (Exception e) {
            throw new BelroRiaException(e, "Error looking up problem set");
        } finally {
            SqlUtilities.releaseResources(null, stmt, conn);
        }
    }

    /**
     * One placeholder per number, comma separated; three numbers give "?,?,?".
     */
    private String getProbNumInList(String[] pn) {
        String r = "";
        for (int i = 0; i < pn.length; i++) {
            if (i > 0)
                r += ",";
            r += "?";
        }
        return r;
    }

    /**
     * Override to display guids as string
     */
    public String toString() {
        return _guids.toString();
    }

    /**
     * create a GUID based on the given original guid
     * 
     * @param origGuid
     *            The GUID used for values that may not had been changed (eg.
     *            problem set)
     * @return New guid
     * @throws Exception
     */
    private String createGUID(String origGuid) throws Exception {
        // Book and chapter come from this entry, while section, problem number and page come from
        // the source GUID. The problem set is this entry's when non-empty, else the single one in
        // the section, else the source GUID's. Because _problemset is not updated here, the
        // section lookup repeats for every source GUID when it is empty.
        ProblemID pid = new ProblemID(origGuid);
        String problemSetLookup = null;
        if (_problemset != null && _problemset.length() > 0) {
            problemSetLookup = _problemset;
        } else {
            problemSetLookup = lookupProblemSetFromSection();
        }
        if (problemSetLookup == null || problemSetLookup.length() == 0) {
            problemSetLookup = pid.getProblemSet();
        }

        // create initial dest guid
        ProblemID newpid = new ProblemID(_book.getTextCode(), _chapter, pid
                .getSection(), pid.getProblemNumber(), problemSetLookup, pid
                .getPageNumber());

        return newpid.getGUID();
    }

    /**
     * The destination page: _page, or for "+" the page of the source GUID.
     */
    private String getPage(String sourceGUID) {
        return _page.equals("+") ? Integer.toString(new ProblemID(sourceGUID).getPage()) : _page;
    }

    public String getRangeRaw() {
        return rangeRaw;
    }

    /**
     * Changes only the text used in makeGUIDs error messages; the GUIDs are not rebuilt.
     */
    public void setRangeRaw(String rangeRaw) {
        this.rangeRaw = rangeRaw;
    }

}

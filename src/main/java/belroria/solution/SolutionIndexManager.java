package belroria.solution;

import belroria.BelroRiaException;
import belroria.BelroRiaProblemSet;
import belroria.BelroRiaProperties;
import belroria.ProblemID;
import belroria.util.HMConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetFromResultSet;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.logger.SbLogger;
import sb.server.SbDBConnection;
import sb.util.SbException;
import sb.util.SbMessage;
import sb.util.SbUtilities;

/**
 * Reads the index based SOLUTIONS table (book, chapter, section, problemset, problemIndex).
 */

public class SolutionIndexManager {

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static SolutionIndexManager __instance;

	DataSource _source;

	/**
	 * This is the singleton accessor
	 * 
	 * @return instance of SolutionIndexManager
	 */
	public static synchronized SolutionIndexManager getInstance() {
		// Creates the instance on the first call; every later call returns that same object.
		if (__instance == null) {
			__instance = new SolutionIndexManager();
		}
		return __instance;
	}

	private SolutionIndexManager() {
		// A failure here is only printed. _source then stays null, and the methods that read
		// through it land in their catch blocks, so they return empty results or throw
		// BelroRiaException.
		try {
			String sDataSource = BelroRiaProperties.getInstance()
					.getDataSource();
			_source = DataSourceManager.getInstance().getDataSource(
					sDataSource);
			flushCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Does nothing */
	public void flushCache() {
		// currently no caching implemented
	}

	/** getBooks returns all distinct book titles, ordered by title */
	public String[] getBooks() {
		try {
			SbRecordSet rsBooks = getSbDBConnection().createRecordSet("Books",
					"SELECT DISTINCT BOOKTITLE FROM SOLUTIONS ORDER BY BOOKTITLE");
			String[] asBooks = new String[rsBooks.getTotalRowCount()];
			for (int iRow = 0; iRow < asBooks.length; iRow++) {
				asBooks[iRow] = rsBooks.getRow(iRow).getString("BOOKTITLE");
			}
			return asBooks;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure gives an empty array, never null, so callers cannot tell an error from a
			// table with no books.
			return new String[0];
		}
	}

	private SbDBConnection getSbDBConnection() throws SbException {
		return _source.getSbDBConnection();
	}

	/**
	 * Binds each value as a string, in order, to the ? placeholders. The number of values must
	 * equal the number of placeholders.
	 */
	private SbRecordSet createRecordSet(String sName, String sSql, String... asParams) throws Exception {
		PreparedStatement ps = getSbDBConnection().getConnection().prepareStatement(sSql);
		try {
		for (int i = 0; i < asParams.length; i++) {
			// JDBC parameter indices start at 1.
			ps.setString(i + 1, asParams[i]);
		}
		return new SbRecordSetFromResultSet(ps.executeQuery(), sName);
		} finally {
			ps.close();
		}
	}

	/** getChapters returns the distinct chapter titles of a book */
	public String[] getChapters(String sBookTitle) {
		try {
			String sSql = "SELECT DISTINCT CHAPTERTITLE FROM SOLUTIONS WHERE BOOKTITLE = ?";
			sSql += " ORDER BY CHAPTERTITLE";
			SbRecordSet rsChapters = createRecordSet(
					"Chapters", sSql, sBookTitle);
			String[] asChapters = new String[rsChapters.getTotalRowCount()];
			for (int iRow = 0; iRow < asChapters.length; iRow++) {
				asChapters[iRow] = rsChapters.getRow(iRow).getString(
						"CHAPTERTITLE");
			}
			return asChapters;
		} catch (Exception e) {
			e.printStackTrace();
			return new String[0];
		}

	}

	/** getSections returns the distinct section titles of a chapter */
	public String[] getSections(String sBookTitle, String sChapter) {
		try {
			String sSql = "SELECT DISTINCT SECTIONTITLE FROM SOLUTIONS WHERE BOOKTITLE = ?";
			sSql += " AND CHAPTERTITLE = ? ORDER BY SECTIONTITLE";
			SbRecordSet rsSections = createRecordSet(
					"Sections", sSql, sBookTitle, sChapter);
			String[] asSections = new String[rsSections.getTotalRowCount()];
			for (int iRow = 0; iRow < asSections.length; iRow++) {
				asSections[iRow] = rsSections.getRow(iRow).getString(
						"SECTIONTITLE");
			}
			return asSections;
		} catch (Exception e) {
			e.printStackTrace();
			return new String[0];
		}
	}

	/** getProblemSets returns the distinct problem sets of a section */
	public String[] getProblemSets(String sBookTitle, String sChapter,
			String sSection) {
		try {
			String sSql = "SELECT DISTINCT PROBLEMSET FROM SOLUTIONS WHERE BOOKTITLE = ?";
			sSql += " AND CHAPTERTITLE = ? AND SECTIONTITLE = ?";
			sSql += " ORDER BY PROBLEMSET";
			SbRecordSet rsSets = createRecordSet(
					"ProblemSet", sSql, sBookTitle, sChapter, sSection);
			String[] asSets = new String[rsSets.getTotalRowCount()];
			for (int iRow = 0; iRow < asSets.length; iRow++) {
				asSets[iRow] = rsSets.getRow(iRow).getString("PROBLEMSET");
			}
			return asSets;
		} catch (Exception e) {
			e.printStackTrace();
			return new String[0];
		}
	}

	/** getSolutions returns pairs of (problem number, problem index) in load order */
	public String[][] getSolutions(String sBookTitle, String sChapter,
			String sSection, String sSet) {
		try {
			String sSql = "SELECT PROBLEMINDEX, PROBLEMNUMBER FROM SOLUTIONS WHERE BOOKTITLE = ?";
			sSql += " AND CHAPTERTITLE = ?";
			sSql += " AND SECTIONTITLE = ?";
			sSql += " AND PROBLEMSET = ?";
			sSql += " ORDER BY LOADORDER, PROBLEMNUMBER";
			SbRecordSet rsSolutions = createRecordSet(
					"Solutions", sSql, sBookTitle, sChapter, sSection, sSet);
			// Each row is {problem number, problem index}, the reverse of the column order in the
			// SELECT.
			String[][] asSolutions = new String[rsSolutions.getTotalRowCount()][2];
			for (int iRow = 0; iRow < asSolutions.length; iRow++) {
				asSolutions[iRow][0] = rsSolutions.getRow(iRow).getString(
						"PROBLEMNUMBER");
				asSolutions[iRow][1] = rsSolutions.getRow(iRow).getString(
						"PROBLEMINDEX");
			}
			return asSolutions;
		} catch (Exception e) {
			e.printStackTrace();
			return new String[0][0];

		}
	}

	/** Return the solution XML for a given problem index */
	public String getSolutionXML(String sProblemIndex) {
		try {
			String sSql = "SELECT SOLUTIONXML FROM SOLUTIONS WHERE PROBLEMINDEX = ?";
			SbRecordSet rs = createRecordSet("xml", sSql, sProblemIndex);
			// A missing index gives an empty string. If several rows share the index, only the
			// first is used.
			if (rs.getTotalRowCount() <= 0)
				return "";
			return rs.getRow(0).getString("SOLUTIONXML");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * performs a search for the specified book and page number
	 * 
	 * @param sBook
	 *            - textcode for book name
	 * @param iPage
	 *            - page number
	 * @return an array of problem set matches for the search
	 * @throws BelroRiaException
	 */
	public BelroRiaProblemSet[] doSearch(String sBook, int iPage) throws BelroRiaException, SQLException {
		// Runs the search on a connection taken from HMConnectionPool, and gives it back.
		Connection conn = HMConnectionPool.getConnection();
		try {
			return doSearch(conn, sBook, iPage);
		} finally {
			conn.close();
		}
	}
	
	/**
	 * performs a search for the specified book and page number
	 * 
	 * @param sBook
	 *            - textcode for book name
	 * @param iPage
	 *            - page number
	 * @return an array of problem set matches for the search
	 * @throws BelroRiaException
	 */
	public BelroRiaProblemSet[] doSearch(Connection conn, String sBook, int iPage) throws BelroRiaException {
		// Returns one BelroRiaProblemSet per PROBLEMSET, in PROBLEMSET order, each holding its
		// problems in LOADORDER then PROBLEMNUMBER order. Only rows with ACTIVE = 1 are included.
		try {
			StringBuilder sbSql = new StringBuilder(200);
			sbSql.append("SELECT PROBLEMINDEX, PROBLEMSET, BOOKTITLE, CHAPTERTITLE, SECTIONTITLE, PAGENUMBER, PROBLEMNUMBER FROM SOLUTIONS");
			sbSql.append(" WHERE BOOKTITLE = ?");
			// Covers the page and its two neighbours; for iPage 10 this is BETWEEN 9 AND 11.
			sbSql.append(" AND PAGENUMBER BETWEEN ").append(iPage - 1).append(" AND ").append(iPage + 1);
			sbSql.append(" AND ACTIVE = 1");
			sbSql.append(" ORDER BY PROBLEMSET, LOADORDER, PROBLEMNUMBER");


			PreparedStatement ps = conn.prepareStatement(sbSql.toString());
			try {
			ps.setString(1, sBook);
			ResultSet rs = ps.executeQuery();

			List<BelroRiaProblemSet> probSets = new ArrayList<BelroRiaProblemSet>();
			// Starting value that differs from real set names, so the first row opens a new set.
			String sLastSet = "__";
			BelroRiaProblemSet setCurrent = null;
			while (rs.next()) {
				String sSet = rs.getString("PROBLEMSET");
				// Grouping relies on the ORDER BY PROBLEMSET: rows of one set arrive together and
				// each set is created once. Names that differ only in case fall into the same set
				// when they are adjacent.
				if (!sSet.equalsIgnoreCase(sLastSet)) {
					setCurrent = new BelroRiaProblemSet(sSet);
					probSets.add(setCurrent);
				}
				sLastSet = sSet;

				ProblemID probID = ProblemID.getProblemID(rs
						.getString("booktitle"), rs
						.getString("chaptertitle"), rs
						.getString("sectiontitle"), rs
						.getString("problemnumber"), rs
						.getString("problemset"), rs.getInt("pagenumber"));

				// Always non-null here, because the first row always creates a set.
				setCurrent.addProblem(probID);
			}

			BelroRiaProblemSet[] aProbSets = probSets
					.toArray(new BelroRiaProblemSet[0]);
			return aProbSets;
			} finally {
				ps.close();
			}
		} catch (Exception e) {
			// Every failure, including SQL errors, reaches the caller as BelroRiaException.
			throw new BelroRiaException(e,
					"Error while searching for problem sets");
		}
	}
	
	
	public int pageWithMostSolutions(String book) {
	  try {
	    // Page holding the most rows for the book. LIMIT 1 keeps one page, and the database picks
	    // among ties. A book with no rows gives 0.
	    String sql = "select PAGENUMBER, count(*) as CNT "+
	      "FROM   SOLUTIONS "+
	      "WHERE  BOOKTITLE = ?"+
	      " GROUP BY PAGENUMBER"+
	      " ORDER BY CNT DESC"+
	      " LIMIT 1";
	    SbRecordSet rsSolutions = createRecordSet("minPageNumber", sql, book);
	    if(rsSolutions.getTotalRowCount() <= 0)
	      return 0;
	    // Column 0 is PAGENUMBER.
	    return SbUtilities.getInt(rsSolutions.getRow(0).getColumnValue(0));
	  }
	  catch(Exception e){
	    SbLogger.postMessage(e);
	    return 0;
	  }
	}
	
	public int firstPageWithSolutions(String book, int startFrom) {
		try {
			// MIN returns one row even when nothing matches, with a null value, so the row-count
			// check only covers a missing row.
			String sql = "SELECT MIN(PAGENUMBER) FROM SOLUTIONS ";
			sql += " WHERE BOOKTITLE = ?";
			// The start page is exclusive; startFrom 10 searches from page 11 on.
			sql += " AND   PAGENUMBER > '"+startFrom+"'";
			// '%15' matches numbers ending in 15; '%25%' and '%35%' match those digits anywhere in
			// the number.
			sql += " AND   ( PROBLEMNUMBER LIKE '%15'";
			sql += "\t\t   OR PROBLEMNUMBER LIKE '%25%'";
			sql += "           OR PROBLEMNUMBER LIKE '%35%'";
			sql += "        )";
			SbRecordSet rsSolutions = createRecordSet(
					"minPageNumber", sql, book);
			if (rsSolutions.getTotalRowCount() <= 0)
				return 0;
			return SbUtilities.getInt(rsSolutions.getRow(0).getColumnValue(0));
		} catch (Exception e) {
			SbLogger.postMessage(e);
			return 0;
		}
	}

	/**
	 * queries the solutions that appear on the given page or one page
	 * immediately before or after the given page
	 * 
	 * @param sBook
	 *            - textcode for book name
	 * @param iPage
	 *            - page number
	 * @return currently always null
	 * @throws BelroRiaException
	 */
	public Solution[] getSolutionsAroundPage(String sBook, int iPage)
			throws BelroRiaException {
		try {
			String sSql = "SELECT PROBLEMINDEX FROM SOLUTIONS";
			sSql += " WHERE BOOKTITLE = ? ";
			sSql += " AND PAGENUMBER BETWEEN " + (iPage - 1) + " AND "
					+ (iPage + 1);
			sSql += " ORDER BY PROBLEMSET, LOADORDER, PROBLEMNUMBER";
			SbRecordSet rsSolutions = createRecordSet(
					"SolutionsOnPage", sSql, sBook);

			// this is not implemented yet
			for (int iRow = 0; iRow < rsSolutions.getTotalRowCount(); iRow++) {
				rsSolutions.getRow(iRow);

			}
			return null;
		} catch (Exception e) {
			throw new BelroRiaException(e,
					"Error finding solutions around page");
		}
	}

	/**
	 * Prints every book title from the configured data source.
	 */
	public static void main(String[] as) {
		try {
			SolutionIndexManager sol = SolutionIndexManager.getInstance();
			String[] asBooks = sol.getBooks();
			for (int i = 0; i < asBooks.length; i++) {
				System.out.println("Book: " + asBooks[i]);
			}
		} catch (Exception e) {
			SbMessage.println(e, "Error testing index manager");
		}
	}

}

/*
 * Reads and writes solution data through the configured data source. It covers the SOLUTIONS
 * table, the SOLUTIONCOMMENTS and SOLUTIONCOMMENTS_USER comment tables, and BOOKINFO. Most methods
 * get a connection from the data source, prepare a statement, bind string parameters by position
 * and close the statement in a finally block. Failures reach the caller as BelroRiaException.
 * getSolutionSetWhere and getSolutionSetParams are used as a pair to build the LIKE filter that
 * both countRemoveSolutionCandiates and removeSolutions use. readSolution joins a solution's XML
 * to its book's tutor title and hands the XML to SolutionParser along with an image directory
 * built from the properties and the ProblemID.
 */
package belroria.solution;

import belroria.BookInfo;
import belroria.BelroRiaException;
import belroria.BelroRiaExceptionSolutionNotFound;
import belroria.BelroRiaProperties;
import belroria.ProblemID;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetFromResultSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.server.SbDBConnection;
import sb.server.SbQuery;
import sb.util.SbException;
import sb.util.SbUtilities;

public class SolutionReaderImplDataBase implements SolutionReader {

	/**
	 * Resolved once in the constructor from the configured data source name; each query asks it
	 * for a connection through getSBConnection.
	 */
	DataSource _source;
	Connection _connection;

	PreparedStatement _psLookup;

	/**
	 * This is an inner join on booktitle = textcode, so a solution whose book has no BOOKINFO row
	 * yields no row at all and readSolution reports it as not found. Column 1 is the XML and
	 * column 2 is the tutor title.
	 */
	private static final String GET_SOLUTION_QUERY = "select s.solutionxml, b.tutor_title from SOLUTIONS s, BOOKINFO b where s.problemindex = ? and s.booktitle = b.textcode";
	
	/**
	 * This constructs a SolutionReaderImplDataBase
	 * 
	 * @throws BelroRiaException
	 *             if the dataSource could not be instantiated.
	 * 
	 */
	public SolutionReaderImplDataBase() throws BelroRiaException {
		// Any failure while resolving the data source aborts construction with BelroRiaException,
		// so no reader instance is handed out in that case.
		try {
			String sSource = BelroRiaProperties.getInstance().getDataSource();
			_source = DataSourceManager.getInstance().getDataSource(sSource);
		} catch (Exception e) {
			throw new BelroRiaException(e, "Could not create new SolutionReaderImplDataBase");
		}
	}

	private SbDBConnection getSBConnection() throws SbException {
		return _source.getSbDBConnection();
	}

	/**
	 * Binds each parameter as a string at positions 1 to n in the order given, so the count must
	 * match the placeholders in sSql. The record set is built before the finally block closes the
	 * statement, whether or not the query succeeded.
	 */
	private SbRecordSet createRecordSet(String sName, String sSql, String... asParams) throws Exception {
		PreparedStatement ps = getSBConnection().getConnection().prepareStatement(sSql);
		try {
			for (int i = 0; i < asParams.length; i++) {
				ps.setString(i + 1, asParams[i]);
			}
			return new SbRecordSetFromResultSet(ps.executeQuery(), sName);
		} finally {
			ps.close();
		}
	}

	/** @see belroria.solution.SolutionReader#countRemoveSolutionCandiates */
	@Override
	public int countRemoveSolutionCandiates(ProblemID prob) throws BelroRiaException {
		try {
			// Uses the same WHERE clause and parameters as removeSolutions, so for the same prob
			// and an unchanged table this counts exactly the rows a delete would remove.
			String sSql = "SELECT COUNT(*) FROM SOLUTIONS WHERE ";
			sSql += getSolutionSetWhere(prob);

			SbRecordSet rs = createRecordSet("", sSql, getSolutionSetParams(prob));
			// COUNT(*) without GROUP BY returns exactly one row, so row 0 exists even when nothing
			// matches; its value is then 0.
			int iCnt = SbUtilities.getInt(rs.getRow(0).getColumnValue(0));
			return iCnt;
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error counting solutions to delete");
		}

	}

	/**
	 * Get SQL 'where' clause that identifies all deleteable solutions for the
	 * given problemID.
	 * 
	 * Any part of the problemid passed in, except the problem set, that is
	 * null or empty indicates to match all.
	 * 
	 * @param prob
	 * @return sql 'where' clause containing all those solutions identified by
	 *         prob, with parameters given by getSolutionSetParams
	 */
	private String getSolutionSetWhere(ProblemID prob) {
		// The five LIKE placeholders are in the same order as the array from getSolutionSetParams:
		// book, chapter, section, problem set, problem number.
		String sSql = "(BOOKTITLE like ?";
		sSql += " AND CHAPTERTITLE like ?";
		sSql += " AND SECTIONTITLE like ?";
		sSql += " AND PROBLEMSET like ?";
		sSql += " AND PROBLEMNUMBER like ?";
		sSql += ")";

		return sSql;
	}

	private String[] getSolutionSetParams(ProblemID prob) {
		// Null or empty book, chapter, section and number become "%". For example, book "ALG",
		// chapter null, section "", set "A" and number null give {"ALG","%","%","A","%"}, which
		// matches every problem of set A in any chapter of ALG.
		String sBook = SbUtilities.ifNullOrEmpty("%", prob.getBook());
		String sChapter = SbUtilities.ifNullOrEmpty("%", prob.getChapter());
		String sSection = SbUtilities.ifNullOrEmpty("%", prob.getSection());
		// The problem set gets no "%" default. A null set binds SQL NULL, and LIKE NULL matches no
		// row; an empty set matches only empty PROBLEMSET values. A literal % or _ in any value
		// still acts as a wildcard.
		String sProbSet = prob.getProblemSet();
		String sProbNum = SbUtilities.ifNullOrEmpty("%", prob.getProblemNumber());
		return new String[] { sBook, sChapter, sSection, sProbSet, sProbNum };
	}

	/** @see belroria.solution.SolutionReader#removeSolutions */
	@Override
	synchronized public int removeSolutions(ProblemID prob) throws BelroRiaException {
		try {
			// Synchronized on this reader. Returns the row count reported by executeUpdate.
			String sSql = "DELETE FROM SOLUTIONS WHERE " + getSolutionSetWhere(prob);
			PreparedStatement ps = getSBConnection().getConnection().prepareStatement(sSql);
			try {
				String[] asParams = getSolutionSetParams(prob);
				for (int i = 0; i < asParams.length; i++) {
					ps.setString(i + 1, asParams[i]);
				}
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error deleting solutions");
		}
	}

	/**
	 * Returns the cached lookup prepared statement. If the connection is
	 * closed or nonexistent a new connection and statement are created.
	 * 
	 * @return PreparedStatement
	 */

	private PreparedStatement getPrepStatement() throws Exception {
		boolean isnew = false;
		try {
			isnew = _connection == null || _connection.isClosed();
		} catch (Exception e) {
			isnew = true;
		}
		if (isnew) {
			_connection = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
			_psLookup = _connection.prepareStatement("select SOLUTIONXML FROM SOLUTIONS WHERE PROBLEMINDEX = ?");
		}
		return _psLookup;
	}

	/** @see belroria.solution.SolutionReader#readSolution */
	@Override
	public synchronized Solution readSolution(String sSourceGUID, String sTemplateDir) throws BelroRiaException {
		 PreparedStatement stmt = null;
		try {
			// The join query and the "not found" rule come from GET_SOLUTION_QUERY; the statement
			// is closed in the finally block, which under JDBC also closes its ResultSet.
			Connection conn = getSBConnection().getConnection();
			stmt = conn.prepareStatement(GET_SOLUTION_QUERY);
			stmt.setString(1, sSourceGUID);
			ResultSet rs = stmt.executeQuery();

			// An index with no row raises BelroRiaExceptionSolutionNotFound.
			if (!rs.next()) {
				throw new BelroRiaExceptionSolutionNotFound(sSourceGUID);
			}

			String sXML = rs.getString(1);
			BelroRiaProperties hmProps = BelroRiaProperties.getInstance();
			ProblemID pid = new ProblemID(sSourceGUID);
			StringBuilder imageDirSb = new StringBuilder();
			// The image directory is the solution image dir, "/", the solution path, a "/" if not
			// already there, then the GUID. For example "img" and "alg/ch1" give "img/alg/ch1/"
			// plus the GUID; "alg/ch1/" gets no second slash.
			imageDirSb.append(hmProps.getSoulutionImageDir()).append("/").append(pid.getSolutionPath());
			if(imageDirSb.toString().endsWith("/") == false) {
				imageDirSb.append("/");
			}
			imageDirSb.append(sSourceGUID);
			
			String imageDir = imageDirSb.toString();

			// Only the first parsed solution is returned. An empty array fails at index 0 and ends
			// up as BelroRiaExceptionSolutionNotFound through the generic catch.
			Solution[] solutions = SolutionParser.parseXML(sXML, sTemplateDir, imageDir);

			// tutor_title of the book is the second column
			solutions[0].getID().setTutorTitle(rs.getString(2));

			return solutions[0];
		} catch (BelroRiaException se) {
			throw se;
		} catch (Exception e) {
			throw new BelroRiaExceptionSolutionNotFound(e.getMessage());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException se) {
					// A failure while closing is only logged at info level and does not replace
					// the returned solution or an exception already in flight.
					LoggerFactory.getLogger(getClass()).info("Error closing statement", se);
				}
			}
		}
	}
	
	/** @see belroria.solution.SolutionReader#getComments */
	@Override
	public String getComments(String sSourceGUID) throws BelroRiaException {
		try {
			String sQuery = "SELECT * FROM SOLUTIONCOMMENTS WHERE PROBLEMINDEX = ?";
			SbRecordSet rs = createRecordSet("", sQuery, sSourceGUID);
			// Returns "" when no comment row exists. If several rows exist, the query does not fix
			// which one is row 0.
			if (rs.getTotalRowCount() <= 0)
				return "";
			return rs.getRow(0).getString("COMMENTS");
		} catch (Exception e) {
			throw new BelroRiaException(e, "Could not get comments");
		}
	}

	/** @see belroria.solution.SolutionReader#saveComments */
	@Override
	public void saveComments(String sSourceGUID, String sComments) throws BelroRiaException {
		Connection conn = null;
		try {
			conn = getSBConnection().getConnection();
			// The delete followed by the insert replaces any existing comment for the index. This
			// code opens no transaction, so whether the delete stands if the insert fails depends
			// on the connection's commit mode.
			PreparedStatement stmt = conn.prepareStatement("DELETE FROM SOLUTIONCOMMENTS WHERE PROBLEMINDEX = ?");
			try {
				stmt.setString(1, sSourceGUID);
				stmt.executeUpdate();
			} finally {
				stmt.close();
			}

			String sQuery = "INSERT INTO SOLUTIONCOMMENTS(PROBLEMINDEX, COMMENTS, COMMENTDATE) VALUES(?,?,?)";
			PreparedStatement prep = conn.prepareStatement(sQuery);
			try {
				prep.setString(1, sSourceGUID);
				prep.setString(2, sComments);
				// Stores the current time as java.sql.Date; how much of the time of day survives
				// depends on the COMMENTDATE column type.
				prep.setDate(3, new Date((new java.util.Date()).getTime()));
				prep.execute();
			} finally {
				prep.close();
			}
		} catch (Exception e) {
			throw new BelroRiaException(e, "Could not save comments: " + e.getMessage());
		}
	}

	/** @see belroria.solution.SolutionReader#saveCommentsUser */
	@Override
	public void saveCommentsUser(String sSourceGUID, String sUserInfo, String sComments) throws BelroRiaException {
		try {
			// Null or empty comments return without writing anything. Unlike saveComments, this
			// method only appends a row and never removes earlier ones for the same index.
			if (sComments == null || sComments.length() == 0)
				return;
			
			
			Connection conn = getSBConnection().getConnection();
	
			String sQuery = "INSERT INTO SOLUTIONCOMMENTS_USER(PROBLEMINDEX, USERINFO, COMMENTS, COMMENTDATE) VALUES(?,?,?,?)";
			PreparedStatement prep = conn.prepareStatement(sQuery);
			try {
				prep.setString(1, sSourceGUID);
				prep.setString(2, sUserInfo);
				prep.setString(3, sComments);
				prep.setDate(4, new Date((new java.util.Date()).getTime()));
				prep.execute();
			} finally {
				prep.close();
			}
		} catch (Exception e) {
			throw new BelroRiaException(e, "Could not save user comments: " + e.getMessage());
		}
	}

	/**
	 * @param sDate
	 *            only comments after this date are returned; null or empty returns all
	 * @throws BelroRiaException
	 * @see belroria.solution.SolutionReader#getCommentsSinceDate
	 */
	@Override
	public SbRecordSet getCommentsSinceDate(String sDate) throws BelroRiaException {
		try {
			String sWhere = "";
			// The date string is bound as a string and converted by the database, so it must be in
			// a format the database accepts. The comparison is strict, so comments stamped exactly
			// at sDate are left out.
			boolean hasDate = sDate != null && sDate.length() > 0;
			if (hasDate) {
				sWhere = "WHERE COMMENTDATE > ?";
			}
			String sQuery = "SELECT PROBLEMINDEX, COMMENTS, COMMENTDATE FROM SOLUTIONCOMMENTS " + sWhere;
			sQuery += " ORDER BY COMMENTDATE DESC, PROBLEMINDEX";

			// Without a date the query has no placeholder, so no parameter is passed.
			SbRecordSet rs = hasDate ? createRecordSet("", sQuery, sDate) : createRecordSet("", sQuery);
			return rs;
		} catch (Exception se) {
			throw new BelroRiaException(se, "Error getting comments from database");
		}
	}

	/**
	 * @param sDate
	 *            only comments after this date are returned; null or empty returns all
	 * @throws BelroRiaException
	 * @see belroria.solution.SolutionReader#getCommentsUserSinceDate
	 */
	@Override
	public SbRecordSet getCommentsUserSinceDate(String sDate) throws BelroRiaException {
		try {
			String sWhere = "";
			boolean hasDate = sDate != null && sDate.length() > 0;
			if (hasDate) {
				sWhere = "WHERE COMMENTDATE > ?";
			}
			String sQuery = "SELECT COMMENTID, PROBLEMINDEX, COMMENTS, COMMENTDATE FROM SOLUTIONCOMMENTS_USER "
					+ sWhere;
			sQuery += " ORDER BY COMMENTDATE DESC, PROBLEMINDEX";

			// Same pattern as createRecordSet, but the record set is named "user_comments".
			Connection conn = getSBConnection().getConnection();
			PreparedStatement stmt = conn.prepareStatement(sQuery);
			try {
				if (hasDate) {
					stmt.setString(1, sDate);
				}
				ResultSet rs1 = stmt.executeQuery();
				SbRecordSet rs = new SbRecordSetFromResultSet(rs1, "user_comments");
				return rs;
			} finally {
				stmt.close();
			}
		} catch (Exception se) {
			throw new BelroRiaException(se, "Error getting user comments from database");
		}
	}

	/** @see belroria.solution.SolutionReader#deleteComments */
	@Override
	public void deleteComments(String sProblemGUI) throws BelroRiaException {
		try {
			// Removes only the SOLUTIONCOMMENTS rows for the index; SOLUTIONCOMMENTS_USER rows are
			// left in place.
			PreparedStatement ps = getSBConnection().getConnection().prepareStatement(
					"DELETE FROM SOLUTIONCOMMENTS WHERE PROBLEMINDEX = ?");
			try {
				ps.setString(1, sProblemGUI);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error saving comments");
		}
	}

	/** @see belroria.solution.SolutionReader#getBookInfo */
	@Override
	public BookInfo getBookInfo(String sBookKey) throws BelroRiaException {
		try {
			String sSql = "SELECT * FROM BOOKINFO WHERE TEXTCODE = ?";
			SbRecordSet rs = createRecordSet("", sSql, sBookKey);
			// An unknown key raises BelroRiaException naming the key. The first catch rethrows it
			// as is instead of wrapping it as a generic lookup error.
			if (rs.getTotalRowCount() == 0)
				throw new BelroRiaException("Book not located in database '" + sBookKey + "'");
			SbRecordSetRow row = rs.getRow(0);

			String sAuthor = row.getString("AUTHOR");
			String sPublisher = row.getString("PUBLISHER");
			String sTitle = row.getString("TEXTNAME");
			String sEdition = row.getString("EDITION");
			String sImageFile = row.getString("IMAGEFILE");
			String sThumbNail = row.getString("THUMBNAIL");
			String sCopyRight = row.getString("COPYRIGHT");
			String sComments = row.getString("COMMENTS");
			String sSolutionLink = row.getString("SOLUTION_LINK");
			String sFeatures = row.getString("FEATURES");
			String sIndexType = row.getString("INDEX_TYPE");
			// IS_CONTROLLED and grade_level are read as raw column values and converted with
			// SbUtilities; the other fields are taken as strings.
			boolean bIsControlled = SbUtilities.getBoolean(row.getColumnValue("IS_CONTROLLED"));
			String sTutorTemplate = row.getString("TUTOR_TEMPLATE");
			int gradeLevel = SbUtilities.getInt(row.getColumnValue("grade_level"));
			BookInfo info = new BookInfo(sBookKey, sTitle, sAuthor, sPublisher, sEdition, sCopyRight, sImageFile, sThumbNail, sIndexType,
					sComments, bIsControlled, sSolutionLink, sFeatures, sTutorTemplate, gradeLevel);
			return info;
		} catch (BelroRiaException he) {
			throw he;
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error getting book information");
		}
	}

	/** @see belroria.solution.SolutionReader#getBooksInCatagory */
	@Override
	public String[] getBooksInCatagory(String sCategory) throws BelroRiaException {
		try {
			// Only books with a BOOKINFO loadorder above 0 in the given category are listed,
			// ordered by the category's own loadorder. No match gives an empty array.
			String sSql = "select b.TEXTCODE from BOOKINFO b, BOOKINFO_CATEGORIES c where b.textcode = c.textcode and b.loadorder > 0 and c.category = ? "
					+ "order by c.loadorder";
			SbRecordSet rs = createRecordSet("", sSql, sCategory);
			List list = new ArrayList();
			for (int i = 0; i < rs.getTotalRowCount(); i++) {
				list.add(rs.getRow(i).getString("TEXTCODE"));
			}
			return (String[]) list.toArray(new String[0]);
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error getting book information for catagory");
		}
	}
}

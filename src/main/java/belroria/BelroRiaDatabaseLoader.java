package belroria;

import belroria.inmh.writer.INeedMoreHelpResourceListWriter;
import belroria.solution.Solution;
import belroria.solution.SolutionParser;
import belroria.solution.StaticWriter;
import belroria.solution.writer.SolutionHTMLCreatorIimplVelocity;
import belroria.solution.writer.TutorProperties;
import belroria.upload.UploadResults;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImplFile;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.server.SbDBConnection;
import sb.server.SbQuery;
import sb.util.SbException;
import sb.util.SbFile;
import sb.util.SbOptions;
import sb.util.SbUtilities;

/** upload a set of HM solutions (HMSol.xml files) to the database
 * arguments:
 * -copyImages=true|false
 * -file=name of a file listing the starting directories (default: current directory)
 */
public class BelroRiaDatabaseLoader {
	/**
	 * The prepared statements below are built once in the constructor on one connection and reused
	 * for every solution. Each use overwrites the parameters of the previous one.
	 */
	SbDBConnection _connection;
	String _sStartDir;
	SbQuery _query;
	PreparedStatement _psDelete;
	PreparedStatement _psInsert;
	PreparedStatement _psImageDelete;
	PreparedStatement _psImageInsert;
	PreparedStatement _psCheckExist;
	
	String _sBelroRiaHome = BelroRiaProperties.getInstance().getBelroRiaHome();
	
	boolean _writeStatic = true;                         // if true upload will write static HTML files
	boolean _onlyNotExist = false;                       // if true, do not upload if the item already exists in the DB
	boolean _copyImages = true;

	SolutionHTMLCreatorIimplVelocity _reader;
	PreparedStatement _psMark;
	TutorProperties _tutorProps;
	
	INeedMoreHelpResourceListWriter _inmhWriter=null;
	
	UploadResults uploadResults = new UploadResults();
	
	/**
	 * Opens a single connection from the named data source and prepares every statement up front,
	 * so a bad data source fails before any directory is read.
	 */
	public BelroRiaDatabaseLoader(String sDataSource, boolean copyImages) throws SbException, BelroRiaException, Exception {
		_copyImages = copyImages;
		SbLogger.postMessage("Belroria Database Loader: version 1.3", "upload" );
		SbLogger.postMessage("copy images: " + copyImages, "upload" );
		_reader = new SolutionHTMLCreatorIimplVelocity("template_tutor4", null);
		
		DataSource source = DataSourceManager.getInstance().getDataSource(sDataSource);
		Connection conn = source.getConnection();
		_connection = new SbDBConnection(conn);
		_query = _connection.createQuery("temp");
		// Records when static HTML was last written for one PROBLEMINDEX.
		_psMark = conn.prepareStatement("UPDATE SOLUTIONS SET STATIC_WRITTEN=now() WHERE PROBLEMINDEX = ?");
		
		// build deletes
		String sQuery = "DELETE FROM SOLUTIONS WHERE BOOKTITLE = ? AND CHAPTERTITLE = ? AND SECTIONTITLE = ? AND PROBLEMNUMBER = ?";
		// The delete is keyed by book, chapter, section, problem number and problem set, not by
		// PROBLEMINDEX. A re-upload therefore replaces whatever row holds that position, even if
		// its GUID changed.
		sQuery += " AND PROBLEMSET = ?";
		_psDelete = conn.prepareStatement(sQuery);
		
		// build inserts
		sQuery = "INSERT INTO SOLUTIONS (PROBLEMNUMBER,SOLUTIONXML, BOOKTITLE, CHAPTERTITLE, SECTIONTITLE, "
			+ "PROBLEMINDEX, INPUTTER, PROBLEMSET, PAGENUMBER, LOADORDER, CREATEDATE, ACTIVE)";
		// Twelve placeholders in the column order above; addOrReplaceSolution binds them by
		// position 1 to 12.
		sQuery += " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		_psInsert = conn.prepareStatement(sQuery);
		
		// build image deletes
		sQuery = "DELETE FROM SOLUTIONIMAGES WHERE PROBLEMINDEX = ?";
		_psImageDelete = conn.prepareStatement(sQuery);
		
		// build image inserts
		sQuery = "INSERT INTO SOLUTIONIMAGES(PROBLEMINDEX, IMAGENAME, IMAGE) VALUES(?, ?, ?)";
		_psImageInsert = conn.prepareStatement(sQuery);
		
		// check if exists
		sQuery = "SELECT PROBLEMINDEX FROM SOLUTIONS WHERE PROBLEMINDEX = ?";
		_psCheckExist = conn.prepareStatement(sQuery);
		
		SbLogger.postMessage("Connected to DB");
		
		_tutorProps = new TutorProperties();
		
		_inmhWriter = new INeedMoreHelpResourceListWriter();
	}
	
	/** parse a starting directory, loading every solution found below it
	 *
	 * @param sStartingDir
	 * @throws SbException
	 */
	public void parseDirectory(String sStartingDir) throws SbException {
		// Throws rather than logs. Called from main's loop, one bad entry therefore ends the run
		// and skips the remaining directories.
		File file = new File(sStartingDir);
		if (file.exists() && file.isDirectory()) {
			parseDirectory(file);
		} else {
			throw new SbException("Directory: " + sStartingDir + " does not exist");
		}
	}
	
	/** Parse a directory of BelroRia information directories
	 *
	 * @param fileDir
	 * @throws SbException
	 */
	protected void parseDirectory(File fileDir) throws SbException {
		// Depth-first walk: a subdirectory is fully processed before the following entries of its
		// parent.
		try {
			File[] files = fileDir.listFiles();
			
			for (int iFile = 0; iFile < files.length; iFile++) {
				// Per-entry catch: a failing solution or subdirectory is logged and the walk
				// carries on with its siblings.
				try {
					File fileCheck = files[iFile];
					if (fileCheck.isDirectory()) {
						parseDirectory(fileCheck);
					}
					
					// Case-insensitive, so "hmsol.xml" also qualifies.
					if (fileCheck.getName().equalsIgnoreCase("HMSol.xml")) {
						processSolution(fileCheck);
					}
				} catch (SbException e) {
					SbLogger.postMessage("*** Error processing solution ***", "upload", e);
				}
			}
		} catch (Exception e) {
			throw new SbException(e, "Error parsing directory");
		}
	}
	
	/**
	 * Parses the XML with images resolved against imgDir, then stores each solution. Images are
	 * copied only for stored solutions and only when _copyImages is set. After the loop, added
	 * holds the result for the last solution.
	 */
	public void addSolution(String uid, File imgDir, String xml) throws SbException {
		try {
			Solution[] solutions = SolutionParser.parseXML(xml, null, imgDir.getAbsolutePath());
			boolean added = false;
			for (int iCnt = 0; iCnt < solutions.length; iCnt++) {
				added = storeSolutionInDB(solutions[iCnt], xml);
				if (added && _copyImages)
					copySolutionImagesToStorage(solutions[iCnt], imgDir);
			}
			
			// now write to local file system
			if (added && !_writeStatic) {
				Solution solution = SolutionManager.getSolution(uid);
				String html = _reader.processSolution(_tutorProps, solution);
				
				String destination = BelroRiaProperties.getInstance().getSoulutionImageDir() + "/"
				+ solution.getSolutionPath();
				FileWriter filewriter = null;
				try {
					// create the file
					filewriter = new FileWriter(new File(destination, "index.html"));
					filewriter.write(html);
					try {
						_psMark.setString(1, solution.getGUID());
						_psMark.execute();
					} catch (Exception esql) {
						SbLogger.postMessage(esql);
					}
				} catch (Exception ie) {
					SbLogger.postMessage("Error writing processed HTML",
							"error", ie);
				} finally {
					try {
						filewriter.close();
					} catch (Exception ie2) {
					}
				}
			}
		} catch (Exception e) {
			// Every failure leaves as an SbException: an existing one is rethrown unchanged,
			// anything else is wrapped. The full message chain is logged first.
			SbException sbe = null;
			if (!(e instanceof SbException)) {
				sbe = new SbException(e, "Error copying solution");
			} else {
				sbe = (SbException) e;
			}
			SbLogger.postMessage("Error copying solution: " + sbe.getAllMessages(), "upload", e);
			throw sbe;
		}
	}
	/** given a solution file, store it in the database for later retrieval
	 *
	 * @param fileSolution
	 * @throws SbException
	 */
	private void processSolution(File fileSolution) throws SbException {
		SbFile sbFile = null;
		String fileName = "";
		try {
			// open the file
			fileName = fileSolution.getCanonicalPath();
			sbFile = new SbFile(fileSolution);
			// Lines are joined with "\n".
			String sXML = sbFile.getFileContents().toString("\n");
			
			// remove the relative path of files (for backwards compatibility with
			// old path-based image loads)
			sXML = removeRelativePaths(sXML);
			
			// parse the XML into a solution object
			Solution[] solutions = SolutionParser.parseXML(sXML, null, fileSolution.getParent());
			
			// store the record
			for (int iCnt = 0; iCnt < solutions.length; iCnt++) {
				// With _onlyNotExist, an existing PROBLEMINDEX skips that solution. If the check
				// itself fails, it is only logged and the solution is stored anyway.
				if (_onlyNotExist) {
					try {
						_psCheckExist.setString(1, solutions[iCnt].getGUID());
						ResultSet rs = _psCheckExist.executeQuery();
						if (rs.first()) {
							System.err.println("'" + solutions[iCnt].getGUID() + "' already exists");
							continue;
						}
					} catch (Exception e) {
						SbLogger.postMessage(e);
					}
				}
				
				// store solution in DB
				if (storeSolutionInDB(solutions[iCnt], sXML) && _copyImages) {
					// copy to local filesystem
					copySolutionImagesToStorage(solutions[iCnt], fileSolution);
				}
			}
			// Every parsed ID is recorded, including solutions skipped as existing or as
			// controlled even-numbered problems.
			for(Solution s: solutions) {
				uploadResults.getUploadedSolutions().add(s.getID());
			}
		} catch (Exception e) {
			// Everything is rethrown as SbException naming the canonical path. If getCanonicalPath
			// itself failed, fileName is still "".
			if (e instanceof SbException)
				System.err.println(((SbException) e).getAllMessages());
			SbLogger.postMessage("Error loading solution '" + fileSolution + "': " + e.getMessage(), "upload");
			throw new SbException(e, "Error [" + e.getMessage()
					+ "] while parsing solution '" + fileName);
		}
	}
	
	public UploadResults getResults() {
		return uploadResults;
	}

	
	/** move images to the server's solution area
	 *
	 * @param solution
	 * @param file
	 * @throws SbException
	 */
	private int copySolutionImagesToStorage(Solution solution, File file) throws SbException {
		// Destination is webBase/staticDir/solutionPath/GUID. For example, "/web", "solutions",
		// "b/c1" and "g1" give "/web/solutions/b/c1/g1". Returns 1 only when the static HTML was
		// written, otherwise 0.
		try {
			if (!file.exists()){
				throw new BelroRiaException("Solution path '" + file.getCanonicalPath() + "' does not exist");
			}
			
			String destination = BelroRiaProperties.getInstance()
			.getBelroRiaWebBase()
			+ "/"
			+ BelroRiaProperties.getInstance()
			.getStaticSolutionsDir() + "/" + solution.getSolutionPath() + "/" + solution.getGUID();
			
			// now create the HTML and write to the server
			String outputBase = BelroRiaProperties.getInstance().getBelroRiaWebBase()
			+ "/" + BelroRiaProperties.getInstance().getStaticSolutionsDir();
			
			File fileDest = new File(destination);
			// Clears the earlier contents so images removed from the source do not linger.
			if (fileDest.exists()) {
				SbFile.deleteChildren(fileDest);
			}
			fileDest.mkdirs();
			
			// Accepts either the HMSol.xml file or its directory; images are always read from the
			// directory.
			if (file.isFile()) {
				file = file.getParentFile();
			}
			File[] fileKids = file.listFiles();
			for (int iKid = 0; iKid < fileKids.length; iKid++) {
				File fileKid = fileKids[iKid];
				String sSource = fileKid.getCanonicalPath();
				String sSourceLowerCase = sSource.toLowerCase();
				// Only these four extensions are copied, matched case-insensitively. Target names
				// are lowercased, so source files differing only by case overwrite each other.
				if (sSourceLowerCase.endsWith(".jpg")
						|| sSourceLowerCase.endsWith(".swf")
						|| sSourceLowerCase.endsWith(".bmp")
						|| sSourceLowerCase.endsWith(".gif")) {
					SbFile.copyFile(sSource, destination + "/" + fileKid.getName().toLowerCase());
				}
			}
			if (_writeStatic) {
				FileWriter filewriter = null;
				try {
					// HTML goes under outputBase, not destination. A failure is logged and the
					// method falls through to return 0.
					StaticWriter.writeSolutionFile(_reader, solution.getGUID(), _tutorProps, outputBase, true, _inmhWriter);
					return 1;
				} catch (Exception ie) {
					SbLogger.postMessage("Error writing processed HTML",
							"upload", ie);
				} finally {
					try {
						filewriter.close();
					} catch (Exception ie2) {
					}
				}
			}
		} catch (BelroRiaException he) {
			// Rethrown unwrapped; BelroRiaException already logged itself when constructed.
			throw he;
		} catch (Exception e) {
			throw new SbException(e, "Error copying images for file: "
					+ file.getPath());
		}
		return 0;
	}
	
	/** store solution images in the database
	 *
	 * @param solution
	 * @param file
	 * @throws SbException
	 */
	private void copySolutionImagesToStorageInDB(Solution solution, File file) throws SbException {
		// Replaces all images for the GUID: the delete runs first, then each image is inserted.
		// file must be the solution file, since its parent directory is scanned. .swf files are
		// not stored here.
		try {
			_psImageDelete.setString(1, solution.getGUID());
			_psImageDelete.execute();
			
			File fileParent = file.getParentFile();
			File[] fileKids = fileParent.listFiles();
			for (int iKid = 0; iKid < fileKids.length; iKid++) {
				File fileKid = fileKids[iKid];
				String sSource = fileKid.getCanonicalPath();
				String sSourceLowerCase = sSource.toLowerCase();
				if (sSourceLowerCase.endsWith(".jpg")
						|| sSourceLowerCase.endsWith(".bmp")
						|| sSourceLowerCase.endsWith(".gif")) {
					try {
						_psImageInsert.setString(1, solution.getGUID());
						_psImageInsert.setString(2, fileKid.getName().toLowerCase());
						byte[] bytes = SbFile.getFileBytes(sSource);
						_psImageInsert.setBytes(3, bytes);
						_psImageInsert.execute();
					} catch (Exception e) {
						SbLogger.postMessage("Error storing image '" + sSource
								+ "' in database", "upload", e);
					}
				}
			}
		} catch (Exception e) {
			throw new SbException(e, "Error copying images for file: "
					+ file.getPath());
		}
	}
	
	/**
	 * Keeps only the last '/'-separated part of every src value. For example, src="img/a/fig1.gif"
	 * becomes src="fig1.gif". Only the exact lowercase src=" is matched.
	 */
	private String removeRelativePaths(String sXML) {
		// strip the directory part from every src attribute
		int iIndexCurrent = -1;
		while (true) {
			int iIndexSrc = sXML.indexOf("src=\"", iIndexCurrent);
			if (iIndexSrc == -1) {
				// no more
				return sXML;
			}
			
			// src has been found: read forward until closing '"'
			String sStartOfSrc = sXML.substring(iIndexSrc + 5);
			int iIndexEndOfSrc = sStartOfSrc.indexOf('"');
			
			// get the full path
			String sFullPath = sStartOfSrc.substring(0, iIndexEndOfSrc);
			
			// find the base file name. Parse the string looking for the
			// last '/'
			StringTokenizer stParser = new StringTokenizer(sFullPath, "/");
			String sToken = "";
			while (stParser.hasMoreElements()) { 
				sToken = stParser.nextToken();
			}
			String sBaseFile = sToken;
			
			// create the new xml string
			String sLeft = sXML.substring(0, iIndexSrc + 5);
			String sRight = sXML.substring(iIndexSrc + 5 + iIndexEndOfSrc);
			sXML = sLeft + sBaseFile + sRight;
			
			// position for next search
			iIndexCurrent = sLeft.length() + sBaseFile.length();
		}
	}
	
	/** store a solution in the database
	 *
	 * @param solution
	 * @param sXML
	 * @throws SbException
	 * @throws SQLException
	 */
	private boolean storeSolutionInDB(Solution solution, String sXML) throws SbException, SQLException {
		// Returns false and writes nothing for an even problem number in a controlled book;
		// otherwise stores the solution and returns true.
		int iActive;
		
		// get the problem id & information
		ProblemID probid = solution.getID();
		String sBook = probid.getBook();
		String sChapter = probid.getChapter();
		String sSection = probid.getSection();
		String sProblemNumber = probid.getProblemNumber();
		String sProblemSet = probid.getProblemSet();
		int iPageNumber = probid.getPageNumber();
		String sGUID = probid.getGUID();
		
		iActive = 1;
		BookInfo info = BookInfoManager.getInstance().getBookInfo(sBook);
		if(info.isControlled() && probid.isProblemNumberEven()) {
			SbLogger.postMessage("Skipping solution (isControlled and isEven): " +
					sBook + ", " + sChapter + ", " + sSection + ", " + sProblemNumber + ", " +
					sGUID, "upload");
			return false;
		}
		else {
			iActive = 1;
		}
		
		// do the update
		makeSureExistsBook(sBook);
		makeSureExistsChapter(sBook, sChapter);
		makeSureExistsSection(sBook, sChapter, sSection, sProblemSet);
		addOrReplaceSolution(solution.getInputter().getName(), sBook, sChapter,
				sSection, sProblemNumber, sXML, sProblemSet, iPageNumber,
				sGUID, iActive);
		return true;
	}
	
	/** perform steps to make sure book exists in DB. Does nothing for current
	 * schema
	 *
	 * @param sBook
	 * @throws SbException
	 */
	private void makeSureExistsBook(String sBook) throws SbException {
		// do nothing
	}
	
	/** perform steps to make sure chapter exists in DB. Does nothing for
	 * current schema
	 *
	 * @param sBook
	 * @param sChapter
	 * @throws SbException
	 */
	private void makeSureExistsChapter(String sBook, String sChapter)
	throws SbException {
	}
	
	/** perform steps to make sure section exists in DB. Does nothing for
	 * current schema
	 *
	 * @param sBook
	 * @param sChapter
	 * @param sSection
	 * @param sSet
	 * @throws SbException
	 */
	private void makeSureExistsSection(String sBook, String sChapter,
			String sSection, String sSet) throws SbException {
	}
	
	/** take a string with images src references in it and replace with image
	 * servelet call
	 *
	 * @param sImageServletName
	 * @param sGUID
	 * @param sXML
	 * @return
	 */
	private String replaceImageSRCWithImageServer(String sImageServletName, String sGUID, String sXML) {
		// replace all instances of image src
		int iIndexCurrent = -1;
		while (true) {
			int iIndexSrc = sXML.toLowerCase().indexOf("src=\"", iIndexCurrent);
			if (iIndexSrc == -1) {
				// no more
				return sXML;
			}
			
			// src has been found: read forward until closing '"'
			String sStartOfSrc = sXML.substring(iIndexSrc + 5);
			int iIndexEndOfSrc = sStartOfSrc.indexOf('"');
			
			// get the full path
			String sFullPath = sStartOfSrc.substring(0, iIndexEndOfSrc);
			
			String sToken = sFullPath;
			String sBaseFile = sImageServletName + "?problemindex=" + sGUID
			+ "&imagename=" + sToken;
			
			// create the new xml string
			String sLeft = sXML.substring(0, iIndexSrc + 5);
			String sRight = sXML.substring(iIndexSrc + 5 + iIndexEndOfSrc);
			sXML = sLeft + sBaseFile + sRight;
			
			// position for next search
			iIndexCurrent = sLeft.length() + sBaseFile.length();
		}
	}
	
	/** same thing as replaceImageSRCWithImageServer, except for figure attributes
	 *
	 * @param sImageServletName
	 * @param sGUID
	 * @param sXML
	 * @return
	 */
	private String replaceFigureWithImageServer(String sImageServletName, String sGUID, String sXML) {
		// replace all instances of figure
		int iIndexCurrent = -1;
		while (true) {
			int iIndexSrc = sXML.toLowerCase().indexOf("figure=\"", iIndexCurrent);
			if (iIndexSrc == -1) {
				// no more
				return sXML;
			}
			// figure has been found: read forward until closing '"'
			String sStartOfSrc = sXML.substring(iIndexSrc + 8);
			int iIndexEndOfSrc = sStartOfSrc.indexOf('"');
			// get the full path
			String sFullPath = sStartOfSrc.substring(0, iIndexEndOfSrc);
			
			String sToken = sFullPath;
			String sBaseFile = sImageServletName + "?problemindex=" + sGUID
			+ "&amp;imagename=" + sToken;
			// create the new xml string
			String sLeft = sXML.substring(0, iIndexSrc + 8);
			String sRight = sXML.substring(iIndexSrc + 8 + iIndexEndOfSrc);
			sXML = sLeft + sBaseFile + sRight;
			// position for next search
			iIndexCurrent = sLeft.length() + sBaseFile.length();
		}
	}
		
	/** add the solution to the database
	 *
	 * @param sInputter
	 * @param sBook
	 * @param sChapter
	 * @param sSection
	 * @param sProblemNumber
	 * @param sXML
	 * @param sProblemSet
	 * @param iPageNumber
	 * @param sGUID
	 * @param iActive
	 * @throws SbException
	 * @throws SQLException
	 */
	private void addOrReplaceSolution(String sInputter, String sBook,
			String sChapter, String sSection, String sProblemNumber,
			String sXML, String sProblemSet, int iPageNumber, String sGUID,
			int iActive) throws SbException, SQLException {
		// book title truncated to 15 characters
		String sBook2 = sBook;
		if (sBook.length() > 15) {
			sBook2 = sBook.substring(0, 15);
		}
		
		String sProblemIndex = sGUID;
		SbLogger.postMessage(
				"Writing solution " + (++written) + ": active=" + iActive + " " 
				+ sBook + ", " + sChapter + ", " + sSection 
				+ ", " + sProblemNumber + ", " + sProblemIndex + " " 
				+ " static=" + _writeStatic + " copyImages=" + _copyImages, "upload");
		
		// delete the old entries (if any)
		_psDelete.setString(1, sBook);
		_psDelete.setString(2, sChapter);
		_psDelete.setString(3, sSection);
		_psDelete.setString(4, sProblemNumber);
		_psDelete.setString(5, sProblemSet);
		_psDelete.execute();
		// add the new one
		_psInsert.setString(1, sProblemNumber);
		_psInsert.setString(2, sXML);
		_psInsert.setString(3, sBook);
		_psInsert.setString(4, sChapter);
		_psInsert.setString(5, sSection);
		_psInsert.setString(6, sProblemIndex);
		_psInsert.setString(7, sInputter);
		_psInsert.setString(8, sProblemSet);
		_psInsert.setInt(9, iPageNumber);
		// LOADORDER is derived from the problem number text.
		_psInsert.setInt(10, SbUtilities.getNumberFromString(sProblemNumber));
		// CREATEDATE is the current time as a java.sql.Date.
		_psInsert.setDate(11, new Date(new java.util.Date().getTime()));
		_psInsert.setInt(12, iActive);
		_psInsert.execute();
	}
	
	int written;

	/** run a belroria database loader test
	 *
	 * @param out
	 * @param sFromGUI
	 * @throws SbException
	 */
	public void doTest(Object out, String sFromGUI) throws SbException {
		// out is not used.
		parseDirectory(sFromGUI);
	}
	
	/**
	 * Errors are logged; the process exits with status 1 on failure and 0 otherwise.
	 */
	public static void main(String[] as) {
		int status = 0;
		try {
			// add the options
			SbUtilities.addOptions(as);
			
			// copy images or not
			boolean copyImages = SbUtilities.getBoolean(SbUtilities
					.getOption("true", "-copyImages"));
			
			// -file will indicate the name of a file that contains a list of
			// starting directories
			// to run the load over.
			String inputFileName = SbUtilities.getOption(null, "-file");
			
			// Create appropriate log listeners
			SbLogger.addLogListener(new SbLoggerListenerImplVerbose("upload"));
			SbLogger.addLogListener(new SbLoggerListenerImplFile(
					"./database_loader.log", null));
			
			// Get the options specified
			SbOptions.getNewInstance();
			
			// The DataSource Name is required
			String sDataSource = BelroRiaProperties.getInstance().getDataSource();
			// An empty data source name aborts before any connection is opened.
			if (sDataSource.length() == 0)
				throw new BelroRiaException(
						"usage: BelroRiaDatabaseLoader datasource=nameofdatasource");
			
			// Create the loader
			BelroRiaDatabaseLoader loader = new BelroRiaDatabaseLoader(
					sDataSource, copyImages);
			
			// -file will contain a list of starting directories to process
			String[] directoriesToProcess = null;
			if (inputFileName != null) {
				File file = new File(inputFileName);
				inputFileName = file.getCanonicalPath();
				// Each line of the file is one starting directory, processed in file order.
				directoriesToProcess = new SbFile(file).getFileContents().getArray();
				SbLogger.postMessage("Processing each directory named in '" + inputFileName + "'..", "upload");
			}
			// or we might just process the cwd
			else {
				SbLogger.postMessage("Processing current directory...", "upload");
				directoriesToProcess = new String[1];
				directoriesToProcess[0] = ".";
			}
			
			for (int i=0; i<directoriesToProcess.length; i++) {
				String directory = directoriesToProcess[i];
				SbLogger.postMessage("Processing directory: " + directory);
				loader.parseDirectory(directory);
			}
			
			// Completed
			SbLogger.postMessage("\nBelroRiaDatabaseLoader Complete.");
		} catch (Exception e) {
			SbLogger.postMessage("Error loading BelroRia database", "upload", e);
			status = 1;
		}
		// Explicit exit, reached on both success and failure.
		System.exit(status);
	}
}

package belroria;

import belroria.flusher.BelroriaFlusher;
import belroria.generic.GTBookManager;
import belroria.inmh.INeedMoreHelpManager;
import belroria.paypal.PayPalManager;
import belroria.solution.Solution;
import belroria.solution.SolutionIndexManager;
import belroria.solution.SolutionParts;
import belroria.solution.SolutionPostProcess;
import belroria.solution.SolutionReader;
import belroria.solution.SolutionReaderImplDataBase;
import belroria.solution.writer.SolutionHTMLCreatorIimplVelocity;
import belroria.solution.writer.TutorProperties;

import java.util.HashMap;
import java.util.Map;

import sb.client.data.SbRecordSet;
import sb.logger.SbLogger;
import sb.util.SbException;
import sb.util.SbTimer;

/** Manages reading and rendering of solutions.
 * 
 *  In addition, it manages the access and cacheing of
 *  the core belroria database objects, such as Solutions,
 *  Problems, Tutors, ... 
 *  
 * 
 *
 */
public class SolutionManager {
	
	/**
	 * Static count of solutions returned by getSolutionAux, raised on every successful return,
	 * cached or freshly read. Reported by getSolutionsServed and getInformation.
	 */
	public static int __solutions_served;
	
	/**
	 * Singleton, created on first use by getInstance.
	 */
	static SolutionManager __instance;

	private static final Object __instanceLock = new Object();
	
	/**
	 * Built on first use by getSolutionReader. flushCacheAux sets it back to null so the next
	 * access builds a new reader.
	 */
	SolutionReader _solutionReader;

	/** Get the solution with the specified guid.
	 * 
	 * @param sSolution GUID of the solution
	 * @return the solution
	 * @throws BelroRiaException
	 */
	public static synchronized Solution getSolution(String sSolution) throws BelroRiaException {
		// Convenience overload that always logs access.
		return getSolution(sSolution,true);
	}

	public static synchronized Solution getSolution(String sSolution, String sTemplate, boolean bIsLogged) throws BelroRiaException {
		// The template directory becomes part of the lookup key, so the same guid with different
		// templates gives separate Solution objects.
		return getInstance().getSolutionAux(sSolution,bIsLogged,sTemplate,false/*use cache*/);
	}

	public static synchronized Solution getSolution(String sSolution, boolean bLogAccess) throws BelroRiaException {
		// Passes an empty template rather than null, so the key still gets the "_" suffix: guid
		// "g1" gives key "g1_".
		return getSolution(sSolution,"",bLogAccess);
	}

	/** Returns the singleton instance of this class.
	 * 
	 * @return the instance
	 * @throws BelroRiaException
	 */
	public static SolutionManager getInstance() throws BelroRiaException {

		// Created on first call. The static synchronized wrappers reach this while holding the
		// class lock; its own lock keeps callers that hold other locks from waiting on the class lock.
		synchronized (__instanceLock) {
			if (__instance == null)
				__instance = new SolutionManager();

			return __instance;
		}
	}

	/**
	 * Also called from getSolutionAux on OutOfMemoryError and from removeSolutions after a delete.
	 */
	public static synchronized void flushCache() throws BelroRiaException {
		getInstance().flushCacheAux();
	}

	/** Returns information about current state of the
	 * instance of this class.
	 * 
	 * @return
	 */
	public static String getInformation() {

		// A failure to obtain the instance is only logged. The report is still built, without the
		// runtime lines guarded below.
		SolutionManager sm = null;
		try {
			sm = getInstance();
		} catch(Exception e) {
			SbLogger.postMessage(e);
		}

		// Returns an HTML fragment of list items, meant to be embedded in a page.
		String sRet = "SolutionManager: Version 3.2<br>";
		sRet += "<li>Build: 31 May, 2003";
		sRet += "<li>BelroRiaHome: " + BelroRiaProperties.getInstance().getBelroRiaHome();
		sRet += "<li>SbHome: " + BelroRiaProperties.getInstance().getSbHome();
		sRet += "<li>DataSource: " + BelroRiaProperties.getInstance().getDataSource();
		sRet += "<li>Property File: " + BelroRiaProperties.getInstance().getPropertyFileName();
		if (sm != null) {
			sRet += "<li>Alive: " + sm.getAliveTimeInMinutes();
			sRet += "<li>Solutions Served: " + sm.getSolutionsServed();
			sRet += "<li>Cached Solutions: " + sm.getLoadedSolutionCount();
		}

		return sRet;
	}

	/** Used to aaccess properties of tutor template. */
	TutorProperties _tutorProps = new TutorProperties();

	/** Renders the solution's content into HTML */
	SolutionHTMLCreatorIimplVelocity _solutionRenderer;

	/** Performs postprocessing operations on solutions. */
	SolutionPostProcess _solutionPostProcessor = new SolutionPostProcess();

	/** A Map of all loaded solutions indexed by guid and template directory. */
	Map<String,Solution> _mapSolutions = new HashMap<String, Solution>();

	/** Time of instantiation.
	 * 
	 * Used to access time alive. */
	long _lngStartTime = System.currentTimeMillis();

	/** Creates a new instance of this class.
	 * 
	 * @throws BelroRiaException
	 */
	private SolutionManager() throws BelroRiaException {
	}

	/** Returns the <code>SolutionHTMLCreatorIimplVelocity</code> instance
	 * for this top level object.
	 *  
	 * @return The instance
	 * @throws BelroRiaException
	 */
	private SolutionHTMLCreatorIimplVelocity getSolutionRenderer() throws BelroRiaException {

		// Built once from the template and tutor in _tutorProps at that moment. It is rebuilt only
		// after flushCacheAux clears it.
		if (_solutionRenderer == null) {
			_solutionRenderer = new SolutionHTMLCreatorIimplVelocity(_tutorProps.getTemplate(),_tutorProps.getTutor());
		}

		return _solutionRenderer;
	}

	/** Returns the <code>SolutionReader</code> instance for
	 * this top level object.
	 * 
	 * @return The instance
	 * @throws BelroRiaException If fails to create instance
	 */
	public SolutionReader getSolutionReader() throws BelroRiaException {

		try {
			// Any failure while constructing the reader is wrapped in a BelroRiaException.
			SolutionReader reader = _solutionReader;
			if (reader == null) {
				reader = new SolutionReaderImplDataBase();
				_solutionReader = reader;
			}

			return reader;
		} catch(Exception e) {
			throw new BelroRiaException(e,"could not create solution reader");
		}
	}

	/** Returns the number of loaded solutions in the memory cache. */
	public int getLoadedSolutionCount() {
		return _mapSolutions.size();
	}

	/** Returns the number of solutions served since startup. */
	public int getSolutionsServed() {
		return __solutions_served;
	}

	/** Returns the time this object has been alive in minutes. */
	public long getAliveTimeInMinutes() {
		// Integer division truncates to whole units of SbTimer.HT_MINUTE.
		long lngAlive = System.currentTimeMillis() - _lngStartTime;
		return lngAlive / SbTimer.HT_MINUTE;
	}

	/** Flushes the solution memory cache. */
	public synchronized void flushCacheAux() {

		// Clears this map first, then every other manager's cache.
		_mapSolutions.clear();
		BookInfoManager.getInstance().flushCache();
		HmTemplateManager.getInstance().flush();
		AdvertisementManager.getInstance().flush();
		BelroRiaCatagoryManager.getInstance().flush();
		BelroRiaAccessManager.flushCache();
		BelroRiaUserManager.getInstance().flushCache();
		SolutionIndexManager.getInstance().flushCache();
		BelroRiaExceptionManager.flush();
		BelroRiaMOTDManager.flush();
		INeedMoreHelpManager.flush();
		GTBookManager.flush();
		PayPalManager.flush();
		BelroriaFlusher.getInstance().flushAll();

		// Nulling these makes getSolutionReader and getSolutionRenderer build fresh instances on
		// next use.
		_solutionReader = null;
		_solutionRenderer = null;
		_solutionPostProcessor = null;
	}

	/**
	 * Reads a solution, optionally through _mapSolutions, and counts every successful return.
	 */
	private Solution getSolutionAux(String sSolutionGUID, boolean bLogAccess,String sTemplateDir,boolean bUseCache) throws BelroRiaException {

		try {

			String sSolutionKey = sSolutionGUID;
			// A null template leaves the bare guid as key. Otherwise "_" and the template are
			// appended: "g1" with "t2" gives "g1_t2".
			if (sTemplateDir != null)
				sSolutionKey += "_" + sTemplateDir;

			Solution solution = null;

			if (bUseCache)
				solution = _mapSolutions.get(sSolutionKey);
			// A cached entry marked dirty is re-read and replaces the old entry when caching is
			// on.
			if (solution == null || solution.isDirty()) {
				solution = getSolutionReader().readSolution(sSolutionGUID,sTemplateDir);

				if (bUseCache)
					_mapSolutions.put(sSolutionKey,solution);
			}

			// Counted on cache hits as well as fresh reads.
			__solutions_served++;
			solution.incrementUseCount();
			
			return solution;

		} catch(BelroRiaException he) {
			// BelroRiaExceptions are logged under "solution" and rethrown unchanged.
			String sMsg = he.getAllMessages().toString("\n");
			SbLogger.postMessage(sMsg,"solution");
			throw he;
		} catch(Throwable e) {
			
			// On out-of-memory, all caches are flushed to free memory before the error is
			// reported.
			if (e instanceof OutOfMemoryError) {
				BelroRiaLogger.logMessage("error", "Out of memory, flushing cache!", "");
				flushCache();
			}

			// Every other Throwable, including the OutOfMemoryError, is reported as
			// solution-not-found.
			throw new BelroRiaExceptionSolutionNotFound(e,e.getMessage());
		}
	}

	/** Renders a solution with the specified guid into HTML
	 * using the specified templates.
	 * 
	 * @param guid The guid of the solution to be rendered.
	 * @param stepsTemplate The steps template.
	 * @param tutorTemplate The tutor template.
	 * @param problemStatement The problem statement to be diaplayed in the tutor or null.
	 * @param setHttpBase 
	 * 
	 * @return The solution's HTML
	 * @throws BelroRiaException
	 */
	public String renderSolution(String guid,String stepsTemplate,String tutorTemplate, String problemStatement, boolean setHttpBase) throws BelroRiaException {

		// _tutorProps is one shared field, so these settings carry into later calls. A null
		// tutorTemplate or problemStatement keeps whatever was set before.
		synchronized (SolutionManager.class) {
			_tutorProps.setTemplate(stepsTemplate);
			if (tutorTemplate != null) {
				_tutorProps.setTutor(tutorTemplate);
			}
			
			if (problemStatement != null) {
				_tutorProps.setProblemStatement(problemStatement);
			}

			_tutorProps.setUseHttpBase(setHttpBase);

			SolutionParts sp = getSolutionRenderer().getSolutionHTML(_tutorProps,guid);
			// Only the main HTML of the rendered parts is returned.
			return sp.getMainHtml();
		}
	}
	
	/** Count the number of potential solutions to be removed with specified
	 *  problem.
	 *  
	 * @param probID 
	 * @return
	 * @throws BelroRiaException
	 */
	public int countRemoveSolutionCandiates(ProblemID probID) throws BelroRiaException {
		return getSolutionReader().countRemoveSolutionCandiates(probID);
	}

	/** Removes solution with specified problem identifier from the repository.
	 * 
	 * @param probID The problem identifier.
	 * @return
	 * @throws BelroRiaException
	 */
	public int removeSolutions(ProblemID probID) throws BelroRiaException {
		int iCnt = getSolutionReader().removeSolutions(probID);
		// Flushing after the delete ensures no cache keeps serving a removed solution.
		flushCache();
		return iCnt;
	}


	/**
	 * get comments for a solution guid
	 * 
	 * @param sProblemGUID
	 * @return the comments for a solution guid
	 * @throws BelroRiaException
	 */
	public String getSolutionComments(String sProblemGUID) throws BelroRiaException {
		return getSolutionReader().getComments(sProblemGUID);
	}
	
	/**
	 * Save a solutions comments to the database
	 * @param sProblemGUID
	 * @param sComments
	 * @throws BelroRiaException
	 */
	public void saveSolutionComments(String sProblemGUID,String sComments) throws BelroRiaException {
		getSolutionReader().saveComments(sProblemGUID,sComments);
	}
	
	/** Save a solutions comments to the database. Along with the comments
	 * additional user info is stored in order to identify the source of the 
	 * comment when manipulating data in the database.
	 * 
	 */
	public void saveSolutionCommentsUser(String sProblemGUID,String sUserInfo,String sComments) throws BelroRiaException {
		getSolutionReader().saveCommentsUser(sProblemGUID,sUserInfo,sComments);
	}

	/**
	 * Delete comments for a solution guid
	 * 
	 * @param sProblemGUID
	 * @throws BelroRiaException
	 */
	public void deleteSolutionComments(String sProblemGUID) throws BelroRiaException {
		getSolutionReader().deleteComments(sProblemGUID);
	}

	/** Return all comments saved since a specified date.
	 * 
	 * @param sDate The date passed in as string
	 * @return
	 * @throws BelroRiaException
	 */
	public SbRecordSet getCommentsSinceDate(String sDate) throws BelroRiaException {
		return getSolutionReader().getCommentsSinceDate(sDate);
	}
	/** Return all comments saved since a specified date.
	 * 
	 * @param sDate The date passed in as string
	 * @return
	 * @throws BelroRiaException
	 */
	public SbRecordSet getCommentsUserSinceDate(String sDate) throws BelroRiaException {
		return getSolutionReader().getCommentsUserSinceDate(sDate);
	}

	/** Returns the path of the solution.
	 * 
	 * @param guid
	 * @return The path.
	 * @throws BelroRiaException
	 */
	public String getSolutionPath(String guid) throws BelroRiaException {
		// The solution path is appended directly to the URI prefix, with no separator added.
		// getSolution(guid) logs the access.
		String path = BelroRiaProperties.getInstance().getSoulutionImageURI();
		path += getSolution(guid).getSolutionPath();
		return path;
	}

	/** Used to test this object.
	 * 
	 * @param out
	 * @param sFromGUI
	 * @throws SbException
	 */
	public void doTest(Object out, String sFromGUI) throws SbException {

		try {
			// A null or empty guid makes the test do nothing.
			if (sFromGUI != null && sFromGUI.length() > 0) {
				Solution solution = getSolution(sFromGUI);
				System.out.println("Got it: " + solution.toString());			
			}
		} catch(Exception e) {
			throw new SbException(e,"Test");
		}
	}


	/** Test method.
	 * 
	 * @param args Command line arguments.
	 */
	public static void main(String[] args) {

		try {
			// Builds its own instance instead of going through getInstance.
			SolutionManager sm = new SolutionManager();
			ProblemID pi = new ProblemID("sullivangraph04",':');
			sm.countRemoveSolutionCandiates(pi);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}

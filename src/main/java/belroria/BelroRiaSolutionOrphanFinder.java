package belroria;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import sb.datasource.DataSource;
import sb.logger.SbLogger;
import sb.logger.SbLoggerEvent;
import sb.logger.SbLoggerListenerImpl;
import sb.logger.SbLoggerListenerImplFile;
import sb.util.SbException;
import sb.util.SbFile;
import sb.util.SbMessage;
import sb.util.SbUtilities;

/** Walks all the solution image directories, looks for an index.html in each.
 * The name of the directory holding it is the GUID, which is searched for
 * in 'SOLUTIONS'.  If a record is not found then the directory is emptied
 * and deleted (only when _doDelete is true).
 */
public class BelroRiaSolutionOrphanFinder {
	PreparedStatement _prepSt;
	DataSource _source;
	boolean _doDelete;
	int _countRemoved;
	boolean _verbose;
	
    public BelroRiaSolutionOrphanFinder(boolean doDelete, boolean verbose) throws Exception {
		_doDelete = doDelete;
		_verbose = verbose;
    	_source = BelroRiaProperties.getInstance().getDataSourceObject();
		_prepSt = _source.getConnection().prepareStatement("SELECT PROBLEMINDEX FROM SOLUTIONS WHERE PROBLEMINDEX = ?");
	}	

	/** Main routine which walks all directories looking
	 * for solution files.  Then it runs a query looking for
	 * the solution in SOLUTIONS table.  If not found, 
	 * then it is an orphan and will be deleted when _doDelete is set.
	 */
	public void findOrphanedSolutions(File file) throws Exception {

		log("Searching for orphaned solutions in: " + file.getPath());
		log("Orphans will be deleted: " + _doDelete);
		findOrphanedSolutionsInPath(file);
		
		log("Orphan search complete (removed: " + _countRemoved + ")");
	}	

	/* walks all directories in given file;  when it finds a directory
	 * containing a single file (not a directory), it is taken as a
     * solution directory.  This block calls searchDirectory() which
     * will check and delete data related to that directory.  A file of a
     * directory holding several is checked by itself.
     */
	private void findOrphanedSolutionsInPath(File file) throws Exception {

		File[] listFiles = file.listFiles();
		// if found leaf directory then process that directory
		if(listFiles != null && listFiles.length == 1 && listFiles[0].listFiles() == null) {
			searchDirectory(file);
		}
		else if(listFiles != null){
			for (int i = 0; i < listFiles.length; i++) {
				findOrphanedSolutionsInPath(listFiles[i]);
			}
		}
		else {
			isSolutionOrphan(file);
		}
	}

	/** For each file in the directory check if orphan and delete if so
	 * 
	 * @param dir
	 * @throws SbException
	 */				
	private void searchDirectory(File dir) throws SbException {
		try {
		
			File[] list = dir.listFiles();
			for(int i=0;i < list.length;i++) {
				isSolutionOrphan(list[i]);
			}
		}catch(Exception e) {
			throw new SbException(e,"Error creating Solution Checker object");
		}
	}
	
	File _fileRenameTo = new File("images_unused");
	
	/** If file is 'index.html' its directory name is the guid;
	 * then check if solution exists.  If not then it is an orphan
	 * and its directory is deleted right away when _doDelete is set.
	 * 
	 * @param file
	 */
	private boolean isSolutionOrphan(File file) throws Exception {
		if(isASolutionFile(file)) {
			File solutionDir = file.getParentFile();
			String solutionGUID = solutionDir.getName();

			_prepSt.setString(1, solutionGUID);
			ResultSet rs = _prepSt.executeQuery();
			boolean bFound = rs.next();
			if(bFound == false) {
				log("orhpan " + solutionGUID);
				if(_doDelete) {
					SbFile.deleteChildren(solutionDir);
					solutionDir.delete();

					_countRemoved++;
				}
				return true;
			}
			else {
				if(_verbose) {
					log("ok " + solutionGUID);
				}
			}
		}
		return false;
	}

	/** Returns true if file is a solution file ('index.html' with a parent directory)
	 * 
	 * @param f
	 * @throws Exception
	 */
	private boolean isASolutionFile(File f) throws Exception {
		if(f.getName().equals("index.html") && f.getParentFile() != null) {
			return true;
		}
		return false;
	}
	
	private void log(String s) {
		SbLogger.postMessage(s, "orphan");
	}

    public static void main(String[] args) {
        try {
    		SbLogger.addLogListener(new SbLoggerListenerImplFile("solution_orphans.log", null));
    		SbLogger.addLogListener(new SbLoggerListenerImpl("orphan") {
    			public void handleMessageEvent(SbLoggerEvent event) {
					Throwable th = event.getThrowable();
			        String sException = getExceptionMessage(th);
    				System.out.println(event.getMessage() + " " + sException);
    			}
    		});

        	SbUtilities.addOptions(args);
        	
            String dir = SbUtilities.getOption(
            		BelroRiaProperties.getInstance().getSoulutionImageDir(), 
            		"-dir");

        	boolean doDelete = SbUtilities.getBoolean(
            		SbUtilities.getOption("false", "-delete"));

        	boolean verbose = SbUtilities.getBoolean(
            		SbUtilities.getOption("true", "-verbose"));

            if(SbUtilities.getOption(null, "-help") != null) {
            	System.out.println("Usage: -dir=directoryNameOfSolutionImages -delete=true -verbose=true");
            } else {
            	File fdir = new File(dir);
            	if(!fdir.exists() || !fdir.isDirectory()) {
            		
            		System.out.println("'" + fdir.getCanonicalPath() + "' must be an existing directory");
            	}
            	else {
            		BelroRiaSolutionOrphanFinder dbExport = new BelroRiaSolutionOrphanFinder(doDelete,verbose);
            		try {
            			dbExport.findOrphanedSolutions(fdir);	
            		} finally {
            			Connection conn = dbExport._prepSt.getConnection();
            			try {
            				dbExport._prepSt.close();
            			} finally {
            				conn.close();
            			}
            		}
            	}
            }
			System.exit(0);
        } catch (Exception e) {
            SbMessage.println(e, "Error checking solutions");
        }

    }
}

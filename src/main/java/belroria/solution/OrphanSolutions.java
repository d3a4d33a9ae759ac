/*
 * Walks the solution image directory tree and, for each directory holding an index.html, looks up
 * that directory's name as a PROBLEMINDEX in SOLUTIONS. Directories with no matching row are
 * reported and, when -d was given, deleted with their contents. The constructor runs the whole
 * scan, keeping one prepared statement open during the recursion and closing it and the connection
 * afterwards.
 */
package belroria.solution;

import belroria.BelroRiaProperties;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import sb.logger.SbLogger;
import sb.util.SbException;
import sb.util.SbFile;

/** Find solution image directories without a matching row in the SOLUTIONS table. 
 * This checks that the solution guid directory (may be several
 * subdirectories deep) has a matching guid in the table.
 * 
 * Directory ID will be in path from <solution_dir>/<id>/index.html
 */
public class OrphanSolutions {
	String _solutionDir;
	PreparedStatement _prep;
    /**
     * Set from the -d flag; when false, orphans are only reported.
     */
    boolean _doDelete;

	
	public OrphanSolutions(boolean doDelete) throws SbException {

		Connection conn = null;
		try {
            _doDelete = doDelete;

			String sql = "SELECT PROBLEMINDEX FROM SOLUTIONS WHERE PROBLEMINDEX = ?";
			
			conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
			_prep = conn.prepareStatement(sql);
			_solutionDir = BelroRiaProperties.getInstance().getSoulutionImageDir();
			
			
			System.out.println("Finding orphans: " + _solutionDir);
			
			findOrphans(new File(_solutionDir));
			
			
			System.out.println("Complete.");
			
		} catch(Exception e) {
			throw new SbException(e);
		} finally {
			if(_prep != null) {
				try { _prep.close(); } catch(SQLException ignore) { }
			}
			if(conn != null) {
				try { conn.close(); } catch(SQLException ignore) { }
			}
		} 
		
		
	}

	/**
	 * Depth-first, so subdirectories are searched before later siblings; a null listing, such as
	 * for an unreadable path, ends that branch quietly.
	 */
	private void findOrphans(File file) throws Exception {
		
		File files[] = file.listFiles();
		
		if(files == null) {
			return;
		}
		
		for (int i = 0, count = files.length; i < count; i++) {
			File f = files[i];
			
			if(f.isDirectory()) {
				findOrphans(f);
			} else {
				String n = f.getName();
				if(n.equalsIgnoreCase("index.html")) {
					File parent = f.getParentFile();
					String pid = parent.getName();
					if(!exists(pid)) {
                        if(_doDelete) {
                            // Children go first because File.delete fails on a non-empty
                            // directory.
                            SbFile.deleteChildren(parent);
                            parent.delete();
                        }
						System.out.println(parent + " -->  " + ((_doDelete)?"was deleted":"not deleted"));
					}
				}
				
			}
			
		}
	}
	
	/**
	 * Reuses the shared statement; any returned row counts as a match.
	 */
	private boolean exists(String pid) throws SQLException {
		_prep.setString(1,pid);
		
		ResultSet rs = _prep.executeQuery();
		return rs.next();
		
	}

	public static void main(String[] args) {
		try {
            boolean doDel = false;
            if(args.length>0 && args[0].equals("-d")) { 
                doDel = true;
            }
			new OrphanSolutions(doDel);
			
			// Reached only after a full scan; a failure is logged instead and no explicit exit
			// code is set.
			System.exit(0);
		} catch (Exception e) {
			SbLogger.postMessage(e);
		}
	}
	
}

/*
 * Replaces the whole inmh_assessment table with rows read from a tab-separated file, in one
 * transaction run from the constructor. Every row is deleted first, then each line not starting
 * with # inserts its first two fields as file and range. Any failure rolls back both the delete
 * and the inserts, and the exception is rethrown to the caller.
 */
package belroria.upload;

import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import sb.logger.SbLogger;
import sb.util.SbFile;
import sb.util.SbStringList;
import sb.util.SbUtilities;

public class InmhAssessmentUpload {

	public InmhAssessmentUpload(File file) throws Exception {
		processFile(file);
	}

	/** INPUT fields (tab separated) - file,range */
	private void processFile(File file) throws Exception {
		Connection conn = null;
		PreparedStatement pstat = null;

		try {
			String sql = "insert into inmh_assessment(file, `range`)values(?,?)";
			conn = HMConnectionPool.getConnection();
			// With auto-commit off, the delete and all the inserts commit or roll back together.
			conn.setAutoCommit(false);
			Statement del = conn.createStatement();
			try {
				del.execute("delete from inmh_assessment");
			} finally {
				del.close();
			}
			pstat = conn.prepareStatement(sql);

			SbFile sbfile = new SbFile(file);
			SbStringList sbl = sbfile.getFileContents();
			SbLogger.postMessage("processing inmh_assessment file: " + file);
			int cnt = 0;
			while (sbl.isMore()) {
				String line = sbl.getNext();
				if (line.startsWith("#"))
					continue;

				// A line "a.html<tab>1-5" gives file "a.html" and range "1-5", each trimmed.
				String inmhFile = SbUtilities.getToken(line, 1, "\t").trim();
				String inmhRange = SbUtilities.getToken(line, 2, "\t").trim();

				SbLogger.postMessage(inmhFile + " = " + inmhRange, "upload");

				pstat.setString(1, inmhFile);
				pstat.setString(2, inmhRange);

				// Any insert that does not add exactly one row aborts the upload and triggers the
				// rollback.
				if (pstat.executeUpdate() != 1)
					throw new Exception("Error adding inmh_assessment record");
				cnt++;
			}

			conn.commit();
			SbLogger.postMessage("inmh_assessment processing complete: count: " + cnt);
		} catch (Exception e) {
			e.printStackTrace();
			if (conn != null) {
				try {
					conn.rollback();
				} catch (Exception re) {
					re.printStackTrace();
				}
			}
			throw e;
		} finally {
			if (conn != null) {
				try {
					// Auto-commit is restored before the connection is released, whether the
					// upload succeeded or not.
					conn.setAutoCommit(true);
				} catch (Exception ae) {
					ae.printStackTrace();
				}
			}
			SqlUtilities.releaseResources(null, pstat, conn);
		}
	}
}

package belroria.upload;

import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

import sb.logger.SbLogger;
import sb.util.SbFile;
import sb.util.SbStringList;
import sb.util.SbUtilities;

public class InmhAssessmentUpload {

	public InmhAssessmentUpload(File file) {
		processFile(file);
	}

	/** INPUT fields (tab separated) - file,range */
	private void processFile(File file) {
		Connection conn = null;
		PreparedStatement pstat = null;

		try {
			String sql = "insert into inmh_assessment(file, `range`)values(?,?)";
			conn = HMConnectionPool.getConnection();
			// Every run empties the table first, so the file replaces all earlier rows.
			conn.createStatement().execute("delete from inmh_assessment");
			pstat = conn.prepareStatement(sql);

			SbFile sbfile = new SbFile(file);
			SbStringList sbl = sbfile.getFileContents();
			SbLogger.postMessage("processing inmh_assessment file: " + file);
			int cnt = 0;
			while (sbl.isMore()) {
				String line = sbl.getNext();
				// Lines starting with # are skipped. The fields are the first and second
				// tab-separated tokens.
				if (line.startsWith("#"))
					continue;

				String inmhFile = SbUtilities.getToken(line, 1, "\t").trim();
				String inmhRange = SbUtilities.getToken(line, 2, "\t").trim();

				SbLogger.postMessage(inmhFile + " = " + inmhRange, "upload");

				pstat.setString(1, inmhFile);
				pstat.setString(2, inmhRange);

				// Each line must insert exactly one row, or processing stops at that line.
				if (pstat.executeUpdate() != 1)
					throw new Exception("Error adding inmh_assessment record");
				cnt++;
			}

			SbLogger.postMessage("inmh_assessment processing complete: count: " + cnt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SqlUtilities.releaseResources(null, pstat, conn);
		}
	}
}

/*
 * Rebuilds the solutions index from the database. Books flagged as having solution statements are
 * read in text-code order, and the problem indexes of each book are looked up. Each solution with
 * a non-empty statement whose indexed document is valid is added. writeIndex() takes the lazily
 * created or injected writer, fills it, then optimizes and closes it. The pooled connection and
 * prepared statement are released in nested finally blocks, so the connection is closed even if
 * closing the statement throws.
 */
package belroria.search;

import belroria.BelroRiaProperties;
import belroria.SolutionManager;
import belroria.solution.Solution;
import belroria.util.HMConnectionPool;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.lucene.analysis.snowball.SnowballAnalyzer;
import org.apache.lucene.index.IndexWriter;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetIterator;
import sb.logger.SbLogger;

public class HMSolutionIndexWriterImpl implements HMIndexWriter {

	private IndexWriter indexWriter;
	
	public void writeIndex(IndexWriter iw) throws Exception {
		/* indexes the solutions of all books whose solutions have statements */
		String sql = "SELECT BOOKINFO.TEXTCODE"+
						" FROM BOOKINFO"+
						" WHERE solutions_have_statement = 1"+ 
						" ORDER BY TEXTCODE";
		SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("",sql);
		SbRecordSetIterator it = new SbRecordSetIterator(rs);
		Connection conn = HMConnectionPool.getConnection();
		PreparedStatement ps = null;
		
		// Any exception, including one from a missing solution, ends the whole loop and is logged
		// and passed on to the caller.
		try {
			// One prepared statement serves every book; only the book title parameter changes from
			// row to row.
			ps = conn.prepareStatement("SELECT PROBLEMINDEX FROM SOLUTIONS WHERE BOOKTITLE = ?");
			while(it.hasNext()) {
				String textCode = it.nextRow().getString("textcode");
				
				ps.setString(1,textCode);
				SbLogger.postMessage("indexing '" + textCode + "'");
				ResultSet ids = ps.executeQuery();
				while(ids.next()) {
					// Each solution is loaded by its problem index through SolutionManager.
					Solution solution = SolutionManager.getSolution(ids.getString(1));
					
					// we only index solutions that have statements
					String statement = solution.getID().getStatement();
					if (statement != null && statement.length() > 0) {
						SolutionIndexedDocument solutionDocument = new SolutionIndexedDocument(solution);
						if (solutionDocument.isValid()) {
							iw.addDocument(solutionDocument.getDocument());
						}
					}
				}
			}
		} catch(Exception e) {
			SbLogger.postMessage(e);
			throw e;
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} finally {
				conn.close();
			}
		}
	}
	
	public void setIndexWriter(IndexWriter indexWriter) {
		this.indexWriter = indexWriter;
	}
	private IndexWriter getIndexWriter() throws Exception {
		if (indexWriter == null) {
			File _indexDir = new File(BelroRiaProperties.getInstance().getTextIndexDirectory(),"solutions");
			// The true flag creates a new index in the solutions folder, replacing what was there.
			indexWriter = new IndexWriter(_indexDir, new SnowballAnalyzer("English"), true);
		}
		return indexWriter;
	}
	
	public void writeIndex() throws Exception {
		SbLogger.postMessage("Writing index for Solutions");
		writeIndex(getIndexWriter());
		indexWriter.optimize();
		indexWriter.close();
	}
}

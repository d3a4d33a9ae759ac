package belroria.search;

import belroria.BelroRiaProperties;

import java.io.File;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.util.Version;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetIterator;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;

/**
 * Builds the "book" index from the BOOKINFO rows: one document a book, named by its text code,
 * searchable by its title, author and publisher (HitImplBook reads it back). The words are kept
 * whole, not stemmed, as the DWR calls search them by prefix ("text*"), which Lucene does not analyze.
 */
public class HMBookIndexWriterImpl implements HMIndexWriter {
	private IndexWriter indexWriter;

	public void writeIndex(IndexWriter iw) throws Exception {
		String sql = "SELECT TEXTCODE, IFNULL(TEXTNAME,'') TEXTNAME, IFNULL(AUTHOR,'') AUTHOR,"+
						" IFNULL(PUBLISHER,'') PUBLISHER FROM BOOKINFO ORDER BY TEXTCODE";
		SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("",sql);
		SbRecordSetIterator it = new SbRecordSetIterator(rs);
		while(it.hasNext()) {
			SbRecordSetRow row = it.nextRow();
			Document doc = new Document();
			doc.add(new Field("type","book",Field.Store.YES,Field.Index.NO));
			doc.add(new Field("name",row.getString("textcode"),Field.Store.YES,Field.Index.NO));
			doc.add(new Field("title",row.getString("textname"),Field.Store.YES,Field.Index.TOKENIZED));
			doc.add(new Field("author",row.getString("author"),Field.Store.YES,Field.Index.TOKENIZED));
			doc.add(new Field("publisher",row.getString("publisher"),Field.Store.YES,Field.Index.TOKENIZED));
			iw.addDocument(doc);
		}
	}

	public void setIndexWriter(IndexWriter indexWriter) {
		this.indexWriter = indexWriter;
	}
	private IndexWriter getIndexWriter() throws Exception {
		if (indexWriter == null) {
			File _indexDir = new File(BelroRiaProperties.getInstance().getTextIndexDirectory(),"book");
			indexWriter = new IndexWriter(_indexDir, new StandardAnalyzer(Version.LUCENE_29), true);
		}
		return indexWriter;
	}

	public void writeIndex() throws Exception {
		SbLogger.postMessage("Writing index for Books");
		try {
			writeIndex(getIndexWriter());
			indexWriter.optimize();
		} finally {
			if (indexWriter != null) {
				indexWriter.close();
			}
		}
	}
}

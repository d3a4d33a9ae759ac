/*
 * Walks the belroria_help folder under the web base depth first and adds one Lucene document for
 * each file the default INMH search accepts, stored under its path relative to that folder. The
 * public writeIndex() sets the base folder before the walk starts, because the relative-name step
 * reads it. It then optimizes the writer and closes it even when indexing fails. The writer is
 * either handed in through setIndexWriter or created lazily in the inmh subfolder of the text
 * index directory.
 */
package belroria.search;

import belroria.BelroRiaProperties;
import belroria.search.index.Search;
import belroria.search.index.SearchProcess;

import java.io.File;

import org.apache.lucene.analysis.snowball.SnowballAnalyzer;
import org.apache.lucene.index.IndexWriter;

import sb.logger.SbLogger;

/**
 * Builds the "inmh" search index from every file under the belroria_help folder of the web base
 * that the default INMH search accepts.
 */
public class HMInmhIndexWriterImpl implements HMIndexWriter {
	/**
	 * Root folder of the walk, set by writeIndex() and read by the recursive method to cut each
	 * file path down to a relative name.
	 */
	private File _indexBase;
	private IndexWriter indexWriter;
	
	private void writeIndex(Search search,File file,IndexWriter iw) throws Exception {
		File[] kids = file.listFiles();
		int t = kids.length;
	
		for(int k=0;k<t;k++) {
			if(kids[k].isDirectory()) {
				// Subfolders recurse with the same search and writer, so files at any depth are
				// considered.
				writeIndex(search,kids[k],iw);
			} else {
			    String kidName = kids[k].getCanonicalPath();
			    
				if(search.shouldIndex(kidName)) {
					SbLogger.postMessage("indexing: " + kidName,"index");
					// Stored name is relative to _indexBase. For example, base /web/belroria_help
					// and file /web/belroria_help/a/b.html give "a/b.html"; the +1 drops the
					// separator.
					String name = kids[k].getCanonicalPath().substring(_indexBase.getCanonicalPath().length() + 1);	
					iw.addDocument(new INMHIndexedDocument(_indexBase,name).getDocument());
				} else {
			        SbLogger.postMessage("not indexing: " + kidName,"index");
				}
			}
		}
	}
	
	public void setIndexWriter(IndexWriter indexWriter) {
		this.indexWriter = indexWriter;
	}
	private IndexWriter getIndexWriter() throws Exception {
		if (indexWriter == null) { 
			File indexDir = new File(BelroRiaProperties.getInstance().getTextIndexDirectory(),"inmh");
			SbLogger.postMessage("INMH Index Directory: " + indexDir.getCanonicalPath(), "index");
			// The true flag makes Lucene create a fresh index, replacing any earlier one in that
			// directory.
			indexWriter = new IndexWriter(indexDir, new SnowballAnalyzer("English"), true);
		}
		
		return indexWriter;
	}
	
	public void writeIndex() throws Exception {
		SbLogger.postMessage("Writing index for INMH");
		_indexBase = new File(BelroRiaProperties.getInstance().getBelroRiaWebBase(),"belroria_help");
		Search search = SearchProcess.getDefaultINMHSearch().getSearch();
		IndexWriter iw = getIndexWriter();
		try {
			writeIndex(search,_indexBase,iw);
			iw.optimize();
		} finally {
			iw.close();
		}
	
	}
}

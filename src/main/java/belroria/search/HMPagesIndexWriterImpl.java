package belroria.search;

import belroria.BelroRiaProperties;
import belroria.search.index.Search;
import belroria.search.index.SearchProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.snowball.SnowballAnalyzer;
import org.apache.lucene.index.IndexWriter;

import sb.logger.SbLogger;

/**
 * Builds the "pages" index from the whole web base, leaving out the subtrees listed in pathsToSkip
 * and any path containing /temp/.
 */
public class HMPagesIndexWriterImpl implements HMIndexWriter {
	/**
	 * Entries are matched as substrings of a '/'-separated path. A match on a directory returns
	 * before its children are listed, so the whole subtree is left out.
	 */
	private static List<String> pathsToSkip = new ArrayList<String>(15);
	static {
		pathsToSkip.add("/help/AOL-SCHOOL");
		pathsToSkip.add("/help/bookindexes");
		pathsToSkip.add("/help/bookindexes2");
		pathsToSkip.add("/help/etc");
		pathsToSkip.add("/help/gt");
		pathsToSkip.add("/help/flvs");
		pathsToSkip.add("/help/member");
		pathsToSkip.add("/help/secure");
		pathsToSkip.add("/help/solutions");
		pathsToSkip.add("/help/solutions_rt");
		pathsToSkip.add("/jlibs");
		pathsToSkip.add("/CVS/");
		pathsToSkip.add("/WEB-INF/");
		
	}
	private char separatorChar = System.getProperty("file.separator").charAt(0);
	private boolean replaceSeparator;
	private File indexBase;
	private IndexWriter indexWriter;
	
	public HMPagesIndexWriterImpl() {
		// On systems whose separator is not '/', paths are rewritten before matching so the
		// '/'-based skip entries still apply.
		replaceSeparator = this.separatorChar != '/';
	}
	
	/**
	 * file must be a readable directory when it passes the skip checks, because listFiles() would
	 * otherwise return null.
	 */
	public void writeIndex(Search search,File file,IndexWriter iw) throws Exception {
		// the folder's path ends with a separator, so entries such as /WEB-INF/ match the folder itself
		String filePath = file.getPath() + separatorChar;
		// convert separatorChar if not / for
		// matching against skipped paths
		if ( replaceSeparator )
			filePath = filePath.replace(separatorChar, '/'); 
		
		if (filePath.indexOf("/temp/") > -1) {	
			// skip
 		} else {
			Iterator<String> iter = pathsToSkip.iterator();
			// eliminate those we don't seek
			while ( iter.hasNext() ) {
				if ( filePath.indexOf(iter.next()) > -1 ){
					return;
				}
			}		
			
			File[] kids = file.listFiles();
			int t = kids.length;
		
			for(int k=0;k<t;k++) {
				if(kids[k].isDirectory()) {
					writeIndex(search,kids[k],iw);
				} else {
				    String kidName = kids[k].getPath();
					if(search.shouldIndex(kidName)) {
						SbLogger.postMessage("indexing: " + kidName,"index");
						
						String name = kids[k].getPath();
						
						File fileName = new File(name);
						File fileBase = fileName.getParentFile();

						
						// The document gets the file's parent as its base and the bare file name.
						// Files whose document reports invalid are left out.
						PagesIndexedDocument pagesDoc = new PagesIndexedDocument(fileBase, fileName.getName());
						if (pagesDoc.isValid()) 
							iw.addDocument(pagesDoc.getDocument());
						
					}
				} // end processing file
			} // end loop of files at this level
		} // end testing for skipped path
	} // end writeIndex

	public void setIndexWriter(IndexWriter indexWriter) {
		this.indexWriter = indexWriter;
	}
	
	private IndexWriter getIndexWriter() throws Exception {
		if (indexWriter == null) { 
			File _indexDir = new File(BelroRiaProperties.getInstance().getTextIndexDirectory(),"pages");
			// The true flag creates a new index, replacing the pages directory's contents.
			indexWriter = new IndexWriter(_indexDir, new SnowballAnalyzer("English"), true);
		} 
		
		return indexWriter;
	}
	
	public void writeIndex() throws Exception {
		SbLogger.postMessage("Writing index for Belroria Pages");
		indexBase = new File(BelroRiaProperties.getInstance().getBelroRiaWebBase());
		Search search = SearchProcess.getDefaultPagesSearch().getSearch();
		try {
			writeIndex(search,indexBase,getIndexWriter());
			indexWriter.optimize();
		} finally {
			if (indexWriter != null) {
				indexWriter.close();
			}
		}
	}
}

package belroria.search;

import belroria.BelroRiaException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.snowball.SnowballAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;

/**
 * Searches the named indexes (inmh, pages, video, solutions, book, activities) written by the
 * HM*IndexWriterImpl classes and turns each matching document into a Hit through HitFactory.
 */
public class HMIndexSearcher {
    /** the most hits returned by one search */
    public static final int MAX_HITS = 100;

    private static HMIndexSearcher _instance;

    public static synchronized HMIndexSearcher getInstance() {
        if (_instance == null) {
            _instance = new HMIndexSearcher();
        }
        return _instance;
    }

    private HMIndexSearcher() {
    }

    /** Search the index called indexName
     * @param indexName folder name under textindex.directory
     * @param query Lucene query text
     * @return the hits, best first
     */
    public Hit[] searchFor(String indexName, String query) throws BelroRiaException {
        return searchFor(new SearchIndex(indexName), query).getHits();
    }

    public HitInfo searchFor(SearchIndex index, String query) throws BelroRiaException {
        IndexReader reader = null;
        try {
            reader = IndexReader.open(index.getIndexDirectory().getPath());
            IndexSearcher searcher = new IndexSearcher(reader);
            // a query looks in every indexed field of the index, parsed as its writer analyzed it
            Collection<?> fields = reader.getFieldNames(IndexReader.FieldOption.INDEXED);
            MultiFieldQueryParser parser = new MultiFieldQueryParser(Version.LUCENE_29,
                    fields.toArray(new String[fields.size()]), "book".equals(index.getName())
                    ? new StandardAnalyzer(Version.LUCENE_29) : new SnowballAnalyzer("English"));
            Query q = parser.parse(query);
            TopDocs top = searcher.search(q, MAX_HITS);
            List<Hit> hits = new ArrayList<Hit>(top.scoreDocs.length);
            for (ScoreDoc sd : top.scoreDocs) {
                Hit hit = HitFactory.getHit(searcher.doc(sd.doc));
                if (hit != null) {
                    hits.add(hit);
                }
            }
            searcher.close();
            return new HitInfo(index, hits.toArray(new Hit[hits.size()]));
        } catch (Exception e) {
            throw new BelroRiaException(e, "Error searching index '" + index + "' for: " + query);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}

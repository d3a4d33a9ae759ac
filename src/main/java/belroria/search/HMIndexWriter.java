package belroria.search;

import org.apache.lucene.index.IndexWriter;

/**
 * Builds one search index. Without setIndexWriter, writeIndex() creates a fresh index in its
 * folder under textindex.directory.
 */
public interface HMIndexWriter {
    void writeIndex() throws Exception;
    void setIndexWriter(IndexWriter indexWriter);
}

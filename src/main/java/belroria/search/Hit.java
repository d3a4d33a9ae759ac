package belroria.search;

/**
 * One search result, rebuilt from a stored Lucene document by HitFactory.
 */
public interface Hit {
    String getTitle();
    void setTitle(String title);
    String getName();
    void setName(String name);
    String getUrl();
    String getSummary();
    String getHtml();
    String getUrlForEmbeddingInCollaboration();
}

/*
 * Pairs the searched index with the hits it returned, so callers get both together.
 */
package belroria.search;

/** Used to return information about hit results
 */
public class HitInfo {
    SearchIndex searchIndex;
    Hit[] hits;
    
    public HitInfo(SearchIndex searchIndex, Hit[] hits) {
        this.searchIndex = searchIndex;
        this.hits = hits;
    }
    
    public Hit[] getHits() {
        return hits;
    }
    
    public SearchIndex getSearchIndex() {
        return searchIndex;
    }
}

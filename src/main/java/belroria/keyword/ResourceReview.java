/*
 * A review resource whose data is always null.
 */
package belroria.keyword;

public class ResourceReview extends Resource {
    public String getResourceData() { return null; }
}

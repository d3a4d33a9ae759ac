package belroria.bookindex;

/**
 * Names the Velocity templates (relative to the web base) that render a book index: the index
 * page itself and the p_NNNNN.html page fragments. BookIndex loads a subclass by name; this base
 * gives the plain book index.
 */
public class BookIndexProperties {

    public BookIndexProperties() {
    }

    /** Template of the book's index.html. */
    public String getTemplateForBookIndex() {
        return "bookindex/bookindex.html";
    }

    /** Template of one page of problems (p_NNNNN.html). */
    public String getTemplateForBookIndexPages() {
        return "bookindex/bookindex_page.html";
    }
}

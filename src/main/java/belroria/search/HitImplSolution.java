/*
 * Search hit for solutions that adds the book title and a tutor URL built from the problem GUID.
 */
package belroria.search;

import belroria.ProblemID;

import org.apache.lucene.document.Document;

public class HitImplSolution extends HitImplBase {
    /**
     * Field initializers run after super(), so name is already set here.
     */
    private ProblemID pid = new ProblemID(name);
    private String bookTitle;
    
    public HitImplSolution(Document doc) {
    	super(doc);
    	bookTitle = doc.get("book_title");
    	url = "/tutor?pid=" + pid.getGUID();
    }

    public String getBookTitle() {
        return bookTitle;
    }
	public String getPageIndex() { return url; }
}

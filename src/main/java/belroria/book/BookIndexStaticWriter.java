/*
 * Renders a book's index HTML and per-page HTML. Each call searches solutions for the book's
 * solution link and page through SolutionIndexManager, then hands the problem sets to a
 * ProblemIndexWriter. The writer can be passed in; otherwise it is created on first use from the
 * BookIndexProperties. setBookIndexProperties must therefore come before the first output call for
 * its properties to apply.
 */
package belroria.book;

import belroria.BookInfo;
import belroria.BookInfoManager;
import belroria.BelroRiaException;
import belroria.BelroRiaProblemSet;
import belroria.bookindex.BookIndexProperties;
import belroria.solution.SolutionIndexManager;

import java.sql.Connection;

/** Write the index files for viewing the solutions library via a web browser.
 * 
 */
public class BookIndexStaticWriter {

	BookInfo _book;
	ProblemIndexWriter _pv;
	String _category;
    BookIndexProperties _bookIndexProperties;

	public BookIndexStaticWriter(String bookTitle,String category, ProblemIndexWriter problemIndexWriter) throws BelroRiaException {
		try {
			_book = BookInfoManager.getInstance().getBookInfo(bookTitle);
			_pv = problemIndexWriter;
			if(category == null)
				category = _book.getDefaultCategory();
			this._category = category;
			
		}
		catch (Exception e) {
			// Existing BelroRiaExceptions pass through unwrapped.
			if (e instanceof BelroRiaException) {
				// A BelroRiaException passes through unwrapped; anything else is wrapped with its
				// cause.
				throw (BelroRiaException) e;
			}
			throw new BelroRiaException(e, "Error creating problem index");
		}
	}

	public BookIndexStaticWriter(String bookTitle) throws BelroRiaException {
        this(bookTitle, null, null);
    }

    public void setBookIndexProperties(BookIndexProperties bip) {
        this._bookIndexProperties = bip;
    }
	
	private ProblemIndexWriter getPv() throws Exception {
		if (_pv == null) {
			// Built once from whatever properties are set at the first call, then reused.
			_pv = new ProblemIndexWriterImplDynamic(this._bookIndexProperties);
		}
		return _pv;
	}

	public String getOutput(Connection conn, int page, int pageMin, int pageMax) throws BelroRiaException {
		// Uses index.html as the tutor index name.
		return getOutputIndex(conn, "index.html", page, pageMin, pageMax);
	}
	
	public String getOutputIndex(Connection conn, String tutorIndexName, int page, int pageMin, int pageMax) throws BelroRiaException {
		try {
			// Here page is the default page shown by the index.
			BelroRiaProblemSet[] probSets = SolutionIndexManager.getInstance().doSearch(conn, _book.getSolutionLink() , page);
			String output = getPv().getProblemIndex(tutorIndexName, getDivNames(), _book, probSets, page, pageMin, pageMax, _category);
			return output;
		}
		catch (Exception e) {
			throw new BelroRiaException(e, "Error getting output");
		}
	}

    public String getOutputPages(Connection conn, int page) throws BelroRiaException {
        try {
            BelroRiaProblemSet[] probSets = SolutionIndexManager.getInstance().doSearch(conn, _book.getSolutionLink() , page);
            String output = getPv().getProblemPages(_book, probSets, page);
            return output;
        }
        catch (Exception e) {
            throw new BelroRiaException(e, "Error getting output");
        }
    }
	
    public String[] getDivNames() {
		// A new array on each call, so callers may change it without affecting later calls.
		String[] s = { "probs_noreg", "probs_reg"};
		return s;
	}
	
	public String getProblemSet(String name) {
		// A null or empty name becomes "Problems".
		if (name == null || name.length() == 0)
			name = "Problems";
		return name;
	}
	

}

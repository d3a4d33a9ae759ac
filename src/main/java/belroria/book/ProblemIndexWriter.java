/*
 * Contract for turning a book's problem sets into HTML: one call renders the index page with its
 * page range and default page, the other renders a single page's listing.
 */
package belroria.book;

import belroria.BookInfo;
import belroria.BelroRiaException;
import belroria.BelroRiaProblemSet;

public interface ProblemIndexWriter {

	void close();
	String getProblemIndex(String tutorIndexName,
			String[] divNames,
			BookInfo book,
			BelroRiaProblemSet[] probs,
			int defaultPage, int minPage, int maxPage,
			String category) throws BelroRiaException;

	String getProblemPages(BookInfo book,
			BelroRiaProblemSet[] probs, int page)
			throws BelroRiaException;

}

/*
 * Builds the Lucene document of one solution from its problem id and text. The statement, stripped
 * of HTML and shortened, becomes the summary. The book's title, or its text code when
 * BookInfoManager has none, is indexed as both book_title and keywords. The whole solution text is
 * indexed as content but not stored.
 */
package belroria.search;

import belroria.BookInfo;
import belroria.BookInfoManager;
import belroria.solution.Solution;

import org.apache.lucene.document.Field;

/**
 * Indexed document for one solution, typed "solution". The name is the solution's GUID; the
 * document is valid only when the solution has a problem statement.
 */
class SolutionIndexedDocument extends IndexedDocumentImplDefault {

	public SolutionIndexedDocument(Solution solution) throws Exception {
		String statement = solution.getID().getStatement();
		// Only the flag depends on the statement; all fields below are still added when the
		// document is invalid.
		isValid = statement != null && statement.length() > 0;

		String textCode = solution.getID().getBook();
		String bookTitle = textCode;
		BookInfo info = BookInfoManager.getInstance().getBookInfo(textCode);
		if (info != null && info.getTitle() != null) {
			bookTitle = info.getTitle();
		}

		String summary = toText(statement);
		// Text over 200 characters keeps its first 199 plus " ...", so a summary is at most 203
		// characters.
		if (summary.length() > 200) {
			summary = summary.substring(0, 199) + " ...";
		}

		_document.add(new Field("type", getIndexType(), Field.Store.YES, Field.Index.NO));
		_document.add(new Field("name", solution.getGUID(), Field.Store.YES, Field.Index.NO));
		_document.add(new Field("title", solution.getMetaDescription(), Field.Store.YES, Field.Index.TOKENIZED));
		_document.add(new Field("book_title", bookTitle, Field.Store.YES, Field.Index.TOKENIZED));
		_document.add(new Field("keywords", bookTitle, Field.Store.YES, Field.Index.TOKENIZED));
		_document.add(new Field("summary", summary, Field.Store.YES, Field.Index.TOKENIZED));
		_document.add(new Field("content", toText(solution.toString()), Field.Store.NO, Field.Index.TOKENIZED));
	}

	/** the text of html, without its tags */
	static String toText(String html) {
		if (html == null) {
			return "";
		}
		// Each tag becomes a space, then runs of whitespace collapse: "<p>Find  <i>x</i></p>"
		// becomes "Find x".
		return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}

	String getIndexType() {
		return "solution";
	}
}

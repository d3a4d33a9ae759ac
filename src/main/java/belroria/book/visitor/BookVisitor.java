/*
 * A callback that BookVistorManager.visitBooks calls once for each matching book.
 */
package belroria.book.visitor;

import belroria.BookInfo;

public interface BookVisitor {
	void visitBook(BookInfo book) throws Exception;
}

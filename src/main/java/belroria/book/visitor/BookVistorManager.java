/*
 * Finds BOOKINFO rows whose text code matches a SQL LIKE pattern, in text-code order, and passes
 * each book to the given visitor.
 */
package belroria.book.visitor;

import belroria.BookInfo;
import belroria.BookInfoManager;
import belroria.BelroRiaException;
import belroria.BelroRiaProperties;

import sb.client.data.SbRecordSet;
import sb.logger.SbLogger;

public class BookVistorManager {
	public static void visitBooks(String textCode, BookVisitor visitor) throws Exception {
		
		// String.valueOf turns a null pattern into the text "null" instead of throwing;
		// backslashes and quotes are escaped the same way as in sqlEscape.
		SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("",
				"select textcode, textname from BOOKINFO where textcode like '" + String.valueOf(textCode).replace("\\", "\\\\").replace("'", "''") + "' order by textcode");
		
		int t = rs.getTotalRowCount();
		for(int i=0;i<t;i++) {
			String tc = rs.getRow(i).getString("textcode");
			// A BelroRiaException for one book is logged and the loop moves on to the next book;
			// any other exception stops the loop and propagates to the caller.
			try {
				BookInfo book = BookInfoManager.getInstance().getBookInfo(tc);
				visitor.visitBook(book);
			} catch(BelroRiaException hme) {
				SbLogger.postMessage(hme);
			}
		}		
	}
}

package belroria.generic;

import belroria.BelroRiaException;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the generic textbooks already loaded, keyed by textcode. SolutionManager flushes it with
 * the other caches, so the next getBook reloads the book from BOOK_TOC and SOLUTIONS.
 */
public class GTBookManager {

    static Map __books = new HashMap();

    /** Returns the book for the textcode, loading it on first use. */
    public synchronized static Book getBook(String textCode) throws BelroRiaException {
        Book book = (Book) __books.get(textCode);
        if (book == null) {
            book = new Book(textCode);
            __books.put(textCode, book);
        }
        return book;
    }

    /** Drops every loaded book. */
    public synchronized static void flush() {
        __books.clear();
    }
}

package belroria.search;

import org.apache.lucene.document.Document;

/**
 * A hit from the "book" index; its name is the book's text code.
 */
public class HitImplBook extends HitImplBase {
    public HitImplBook(Document doc) {
        super(doc);
    }
}

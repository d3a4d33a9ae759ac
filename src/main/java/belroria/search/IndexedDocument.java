/*
 * Contract for an indexable item: its Lucene document and validity.
 */
package belroria.search;

import org.apache.lucene.document.Document;

interface IndexedDocument {
	Document getDocument();
	boolean isValid();
}

/*
 * IndexWriter subclass that opens the existing index at /tmp/nt (create flag false) with no
 * analyzer; its addDocument only reads each document's title field.
 */
package belroria.nettrekker;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;

class NtIndexWriter extends IndexWriter {

     public NtIndexWriter() throws Exception {
         super("/tmp/nt",null, false);
     }
     
     @Override
     public void addDocument(Document doc) throws IOException {
        doc.getField("title").stringValue();
     }
}

/*
 * Search hit for activity documents; its link is the stored name.
 */
package belroria.search;

import org.apache.lucene.document.Document;

public class HitImplActivity extends HitImplBase {	
	public HitImplActivity(Document doc) {
		super(doc);
		url = name;
	}
}

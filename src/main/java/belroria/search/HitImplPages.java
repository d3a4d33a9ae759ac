/*
 * Search hit for site pages; its URL and collaboration link both use the stored name unchanged.
 */
package belroria.search;

import org.apache.lucene.document.Document;

public class HitImplPages extends HitImplBase {
    
	public HitImplPages(Document doc) {
		super(doc);
		url = name;
	}
	
	public String getUrlForEmbeddingInCollaboration() { 
		return "$$LINK {type:'page',link:'" + this.name + "',label:'" + this.title + "'}$$";
	}
	
}

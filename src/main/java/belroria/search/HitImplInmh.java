/*
 * Search hit for help pages that strips the help folder prefix from the name; the collaboration
 * link adds it back.
 */
package belroria.search;

import org.apache.lucene.document.Document;

public class HitImplInmh extends HitImplBase {    
	public HitImplInmh(Document doc) {
		super(doc);
		
		if (this.name != null) {
			// For example, "/belroria_help/a/b.html" becomes "a/b.html".
			this.name = this.name.replaceFirst("/belroria_help/", "");
		}
	}
	
	public String getUrlForEmbeddingInCollaboration() { 
		return "$$LINK {type:'inmh',link:'/belroria_help/" + this.name + "',label:'" + this.title + "'}$$";
	}
}

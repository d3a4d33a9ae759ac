/*
 * Shared base for indexed pages. Subclasses set fileBase, fileName and file, pull the title and
 * summary with the parser helpers, then call createDocument to rebuild the Lucene document.
 * Keywords, title and summary are stored and tokenized. Content is indexed but not stored, and
 * type, name and date are stored only.
 */
package belroria.search;

import belroria.BelroRiaProperties;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.TitleTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.htmlparser.visitors.NodeVisitor;

import sb.util.SbUtilities;

public abstract class IndexedDocumentImplDefault implements IndexedDocument{
	boolean isValid = true;
	File fileBase;
	String fileName;
	File file;
	
	Document _document = new Document();
	
	public Document getDocument() { return _document; }
	public boolean isValid() { return isValid; }
	
	/** Fill in document using standard steps
	 *  @param title
	 *  @param summary
	 *  @param htmlContents
	 */
	protected void createDocument(String title,String summary,String htmlContents) {
		createDocument(title,summary,htmlContents,extractKeywords(htmlContents));
	}
	
	/** Fill in document using standard steps
	 * @param title
	 * @param summary
	 * @param htmlContents
	 * @param keywords
	 */
	protected void createDocument(String title,String summary,String htmlContents,
							   String keywords) 
	{

		if(summary==null || summary.length()==0) {
			summary = "No summary information found";
		}

		// normalize file separators in the name to '/'
		fileName = SbUtilities.replaceSubString(fileName, "\\","/");
		
		// A new Document replaces any earlier one, so a second call to createDocument leaves only
		// the second set of fields.
		_document = new Document();

		_document.add(new Field("keywords",keywords,
								Field.Store.YES,Field.Index.TOKENIZED));

		_document.add(new Field("type",getIndexType(),
								Field.Store.YES,Field.Index.NO));

		String filePath = null;
	    if (fileBase != null) {
	    	// The name is made relative to the web base by cutting off its length. For example,
	    	// base "/web" and file "/web/belroria_help/a/b.html" give "/belroria_help/a/b.html",
	    	// the form HitImplInmh strips.
	    	filePath = new File(this.fileBase,this.fileName).getPath().replace('\\', '/').substring(BelroRiaProperties.getInstance().getBelroRiaWebBase().length());
	    	
	    } else {
	    	filePath = this.fileName;
	    }
	    
	    _document.add(new Field("name",filePath,
								Field.Store.YES,Field.Index.NO));
		
     	_document.add(new Field("content",htmlContents,
				Field.Store.NO,Field.Index.TOKENIZED));

		_document.add(new Field("title",title,
								Field.Store.YES,Field.Index.TOKENIZED));
		
		_document.add(new Field("summary",summary,
				Field.Store.YES,Field.Index.TOKENIZED));
		
		// The subclass must set file before this call, because its modification time is read here.
		_document.add(new Field("lastmodified",
								SbUtilities.getStringValue(new Date(file.lastModified())),
								Field.Store.YES,Field.Index.NO));

        
    }
	

	public static String extractKeywords(String html) {
	    String lhtml = html.toLowerCase();
	    String searchFor = "<meta name=\"keywords\" content=\"";
	    String keywords = "";
	    // The match runs on a lower-cased copy, so tag case does not matter, but the text is cut
	    // from the original and keeps its case. A page without the tag, or without a closing quote
	    // and bracket, gives an empty string.
	    int start = lhtml.indexOf(searchFor);
	    if (start > -1) {
	    	int end = lhtml.indexOf("\">",start);
	    	if (end > -1) {
	    		keywords = html.substring(start+searchFor.length(),end);
	    	}
	    }
	    return keywords;
	}
	
	abstract String getIndexType();
	
   /** Get the summary content
    * @param htmlParser parser
    * @return the summary content
    * @throws ParserException if an error occurs.
    */
   protected String getSummaryContent(Parser htmlParser) throws ParserException {
       NodeVisitor visitor = new NodeVisitor() {
           public String firstPText;
           public String toString() {
               return firstPText;
           }
           
           public void visitTag(Tag tag) {
               String name = tag.getTagName();

               // Each div whose id is hm_content overwrites the text, so the last one wins. With
               // none, null is returned and createDocument uses its default summary.
               if(name.equalsIgnoreCase("DIV")) {
            	   String id = tag.getAttribute("id");
            	   
            	   if (id != null && id.equals("hm_content")) {
	            	   
	                   this.firstPText = tag.toPlainTextString();
	                   this.firstPText = SbUtilities.replaceSubString(this.firstPText,"InstanceBeginEditable name=\"Main Content\"","");
	                   this.firstPText = this.firstPText.trim();
	                   // Text over 200 characters becomes its first 199 plus " ...", so a
	                   // 250-character block becomes 203 characters.
	                   if (this.firstPText.length() > 200) {
	                       this.firstPText = this.firstPText.substring(0,199) + " ...";
	                   }
            	   }
               }
           }
       };
       htmlParser.visitAllNodesWith(visitor);
       String summary = visitor.toString();

       return summary;
   }

   /** Get the title from the current HMLPParser set to content
 * @param htmlParser
 * @return
 * @throws IOException
 * @throws ParserException
 */
protected String getTitleContent(Parser htmlParser)
        throws ParserException, IOException {
        String title = "";
        NodeList list = htmlParser.extractAllNodesThatMatch(new NodeClassFilter(TitleTag.class));
        if(list.size()==0) {
            // With no title tag, the title names the file's canonical path and isValid stays as it
            // was.
            title = "No title found for '" + file.getCanonicalPath() + "'";
        } else {
            title = ((TitleTag)list.elementAt(0)).getTitle();
            isValid = true;
        }
        
        return title;

    }

}

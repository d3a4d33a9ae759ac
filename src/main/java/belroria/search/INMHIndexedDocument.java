/*
 * Reads one help page from disk and turns it into a Lucene document of type inmh. The document
 * holds the page title, a summary from the hm_content block and the keywords meta tag.
 */
package belroria.search;

import belroria.BelroRiaException;

import java.io.File;

import org.htmlparser.Parser;

import sb.util.SbFile;

class INMHIndexedDocument extends IndexedDocumentImplDefault
{
	boolean _isValid = false;	// default
	static Parser htmlParser = new Parser();
	
	public INMHIndexedDocument(File fileBase,String fileName) throws BelroRiaException {
		try {
			this.fileBase = fileBase;
			this.fileName = fileName;
			this.file = new File(fileBase,fileName);
			String htmlContents = new SbFile(file).getFileContents().toString("\n");
			
			// A page counts as valid only when its text contains the marker hm_content; the result
			// is combined below with the inherited flag.
			_isValid = (htmlContents.indexOf("hm_content") > -1 ? true : false);

			htmlParser.setInputHTML(htmlContents);
			String title = getTitleContent(htmlParser);
			_isValid = _isValid && this.isValid;
			// The title pass has walked the parser through the page, so the input is loaded again
			// before the summary pass.
			htmlParser.setInputHTML(htmlContents);
	        String summary = getSummaryContent(htmlParser);
		
	        
	        createDocument(title, summary, htmlContents);
	        if (this.getDocument().get("keywords").length() == 0) {
	        	System.out.println("No Keywords: " + fileName);
	        }
		} catch (Exception e) {
			throw new BelroRiaException(e,"Error creating INMH indexed document");
		}
		
	}

	public boolean isValid() {
		return _isValid;
	}
	
	String getIndexType() {
		return "inmh";
	}
}

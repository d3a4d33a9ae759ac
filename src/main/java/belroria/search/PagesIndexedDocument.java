package belroria.search;

import belroria.BelroRiaException;

import java.io.File;

import org.htmlparser.Parser;

import sb.util.SbFile;

/**
 * Indexed document for one page of the web site, typed "pages". A page is valid only when it has a
 * title tag.
 */
class PagesIndexedDocument extends IndexedDocumentImplDefault {
	static Parser htmlParser = new Parser();

	public PagesIndexedDocument(File fileBase, String fileName) throws BelroRiaException {
		try {
			this.fileBase = fileBase;
			this.fileName = fileName;
			this.file = new File(fileBase, fileName);
			String htmlContents = new SbFile(file).getFileContents().toString("\n");

			// getTitleContent sets isValid when it finds the title
			isValid = false;
			htmlParser.setInputHTML(htmlContents);
			String title = getTitleContent(htmlParser);
			htmlParser.setInputHTML(htmlContents);
			String summary = getSummaryContent(htmlParser);

			createDocument(title, summary, htmlContents);
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error creating pages indexed document");
		}
	}

	String getIndexType() {
		return "pages";
	}
}

/*
 * Post-upload step for books whose index type is bookindex. It writes static book indexes in two
 * forms: one with JavaScript through BookIndex, one without through a tree visitor over the book.
 * Both use the text code of the first uploaded solution. An exception from either step is logged
 * and swallowed, so a failure in the JavaScript pass skips the second pass but does not fail the
 * upload.
 */
package belroria.upload;

import belroria.BelroRiaProperties;
import belroria.book.BookIndex;
import belroria.book.visitor.BookVisitorImplTreeIndex;
import belroria.book.visitor.BookVistorManager;

import sb.logger.SbLogger;

class UploadPostProcessImplBookIndex extends UploadPostProcessImplDefault {
	
	public void process(UploadResults updateResult) {
		try {
			SbLogger.postMessage("Creating static indexes","upload");
			createBookIndexesWithJavaScript(updateResult);
			createBookIndexesWithoutJavaScript(updateResult);
		}
		catch(Exception e) {
			SbLogger.postMessage(e);
		}
	}
	
	private void createBookIndexesWithJavaScript(UploadResults uploadResults) throws Exception {
		SbLogger.postMessage("Creating static indexes (with JavaScript)","upload");
		String tutorIndex = "index.html";
		String bookindexProps = null;
		// The web base and the index directory are concatenated as given, so any separator must
		// come from the properties.
		String outputDir = 
			BelroRiaProperties.getInstance().getBelroRiaWebBase() +
			BelroRiaProperties.getInstance().getStaticBookIndexesDir();
	
		BookIndex bi = new BookIndex(uploadResults.getTextCode(),
				outputDir,
				tutorIndex,
				bookindexProps);
		// Index logs go to the upload's log directory, next to log.txt.
		bi.writeIndexes(uploadResults.getLogDirectory().getCanonicalPath());
	}

	private void createBookIndexesWithoutJavaScript(UploadResults uploadResults) throws Exception {
		SbLogger.postMessage("Creating static indexes (without JavaScript)","upload");
		
		String textCode = uploadResults.getTextCode();
		String outputDir = 
			BelroRiaProperties.getInstance().getBelroRiaWebBase() +
			BelroRiaProperties.getInstance().getStaticDir();

		BookVisitorImplTreeIndex treeVisitor = new BookVisitorImplTreeIndex(outputDir);
		BookVistorManager.visitBooks(textCode, treeVisitor);
	}

}

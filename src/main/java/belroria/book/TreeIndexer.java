/*
 * A command-line entry point that writes static, non-JavaScript book index pages for every book
 * whose text code matches the -book option. It reads the options, attaches a console log listener
 * and a file log listener, then passes a tree-index visitor to BookVistorManager. The process
 * exits with status 1 on any exception and 0 otherwise.
 */
package belroria.book;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.book.visitor.BookVisitorImplTreeIndex;
import belroria.book.visitor.BookVistorManager;

import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImplFile;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.util.SbUtilities;

public class TreeIndexer {
	public static void main(String[] args) {
		try {
			SbUtilities.addOptions(args);
			SbLogger.addLogListener(new SbLoggerListenerImplVerbose(null));
			
			// The first argument is the default used when the named option is absent; the output
			// directory defaults to the web base plus the static directory.
			String logFile = SbUtilities.getOption("bookindexes2_write.log", "-log");
			String outputDir = SbUtilities.getOption(BelroRiaProperties.getInstance().getBelroRiaWebBase() + BelroRiaProperties.getInstance().getStaticDir(), "-output");
			
			SbLogger.addLogListener(new SbLoggerListenerImplFile(logFile, null));
			
			// -book has no default and is used as a SQL LIKE pattern, so "%" selects every book.
			String tc = SbUtilities.getOption( null, "-book");
			if (tc == null)
				throw new BelroRiaException("Please specify a textcode with -book.  Use -book=% for all");
			
			BookVisitorImplTreeIndex treeVisitor = new BookVisitorImplTreeIndex(outputDir);
			BookVistorManager.visitBooks(tc, treeVisitor);			
			
		} catch (Exception e) {
			SbLogger.postMessage(e);
			System.exit(1);
		}

		SbLogger.postMessage("Non JS bookindexes complete!", "indexes");
		System.exit(0);
	}
}

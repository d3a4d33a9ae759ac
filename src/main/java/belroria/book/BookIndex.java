/*
 * Builds static HTML index pages for one book, or for every BOOKINFO textcode matching a LIKE
 * pattern, and copies them into an output directory. The constructor loads a BookIndexProperties
 * class by name and reads the book's solution link. It then queries SOLUTIONS for the lowest and
 * highest page number. writeIndexes renders index.html plus one p_NNNNN.html per page into a temp
 * directory, copies them into the output directory and marks the book's static indexes as written.
 * writeIndexesFor and writeIndexesForAsync run that loop on a background thread with a file
 * logger; main runs it synchronously from command-line options.
 */
package belroria.book;

import belroria.BookInfo;
import belroria.BookInfoManager;
import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.bookindex.BookIndexProperties;
import belroria.solution.SolutionIndexManager;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetFromResultSet;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListener;
import sb.logger.SbLoggerListenerImplFile;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.util.SbException;
import sb.util.SbFile;
import sb.util.SbUtilities;

/** Write the static index files by textcode
 * 
 */
public class BookIndex {
	
	/**
	 * Page range filled by the SOLUTIONS query. If both stay 0, the page loop in writeIndexes
	 * still runs once, for page 0.
	 */
	int maxPage = 0, minPage = 0;
	
	/**
	 * Stored lowercased; it names the per-book directory under both the temp base and the output
	 * base.
	 */
	String textcode;
	/**
	 * The book's key in SOLUTIONS.booktitle, used for the page-range query and the default-page
	 * lookup.
	 */
	String solutionLink;
	
	/**
	 * One writer per instance, reused for the index page and every page file.
	 */
	BookIndexStaticWriter _probIndexWriter;
	
	/**
	 * Passed to getOutputIndex as the tutor index name; _outputDir is the parent of the final
	 * per-textcode directory.
	 */
	String _tutorIndexFile;
	String _outputDir;

    public BookIndex(String textcode, String outputDir, String tutorIndex) throws Exception {
        // A null properties class makes the other constructor fall back to the combined default
        // class.
        this(textcode, outputDir, tutorIndex, null);
    }
	/** Create book index and initialize properties
	 * 
	 * @param textcode
	 * @throws BelroRiaException
	 */
	public BookIndex(String textcode, String outputDir, String tutorIndex, String bookindexPropertiesClass) throws Exception {
	    this._outputDir = outputDir;
	    this._tutorIndexFile = tutorIndex;

	    if(bookindexPropertiesClass == null) {
	        bookindexPropertiesClass = "belroria.bookindex.BookIndexPropertiesBookTutorCombined";
	    }
	    
	    // The class is loaded by name and needs a public no-arg constructor. This happens outside
	    // the try below, so a bad name surfaces as a raw exception rather than a BelroRiaException.
	    BookIndexProperties bookIndexProperties = (BookIndexProperties) Class.forName(bookindexPropertiesClass).newInstance();
	    
		// Fetched with the textcode as passed in; only the stored field below is lowercased.
		BookInfo book = BookInfoManager.getInstance().getBookInfo(textcode);
	    _probIndexWriter = new BookIndexStaticWriter(textcode);
	    // Properties must be set before any output call, because the writer builds its dynamic
	    // problem writer from them on first use.
	    _probIndexWriter.setBookIndexProperties(bookIndexProperties);
	    
	    SbLogger.postMessage("bookindex properties: " + bookindexPropertiesClass,"indexes");

		this.textcode = textcode.toLowerCase();
		solutionLink = book.getSolutionLink();

		try {

			if(textcode == null || textcode.length() == 0) {
				throw new BelroRiaException("Invalid textcode");
			}

			SbLogger.postMessage("textcode: " + textcode + ", solutionLink: " + solutionLink,"indexes");

			// escapeSql doubles quotes, so O'Neil becomes O''Neil inside the literal. The
			// comparison is LIKE, so % or _ in the link act as wildcards.
			String qry = "select min(pagenumber), max(pagenumber) from SOLUTIONS where booktitle LIKE '" + escapeSql(solutionLink) + "'";
			SbLogger.postMessage(qry,"indexes");

			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().
				
				getSbDBConnection().createRecordSet("",qry);

			if(rs.getTotalRowCount() > 0) {
				// Column 0 holds the minimum, column 1 the maximum.
				minPage = SbUtilities.getInt(rs.getRow(0).getColumnValue(0));
				maxPage = SbUtilities.getInt(rs.getRow(0).getColumnValue(1));
			}

			// A minimum of 0 with a positive maximum is raised to 1. For example, min 0 and max 40
			// give pages 1..40, and no p_00000.html is written.
			if(maxPage > 0 && minPage == 0)
				minPage = 1;
		}
		catch (BelroRiaException he) {
			// Rethrown unchanged so its message is not wrapped a second time; every other
			// exception is wrapped below.
			throw he;
		}
		catch (Exception e) {
			throw new BelroRiaException(e, "Error creating book index");
		}
	}	
	
	/** Create the book index
	 * 
	 * @param textcode
	 * @throws BelroRiaException
	 */
	public BookIndex(String textcode) throws Exception {
        // Uses the configured book index directory and index.html as the tutor index name.
        this(textcode, BelroRiaProperties.getInstance().getBookIndexDir(), "index.html");
    }
	
	/** Escape backslashes and single quotes for use inside a SQL string literal */
	private static String escapeSql(String value) {
		// Backslashes are doubled first, then quotes: a\'b becomes a\\''b. Null stays null, which
		// string concatenation renders as the text null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/** Write indexes for textcode in a background thread
	 * 
	 * @param textcode
	 * @return
	 */
	public static String writeIndexesFor(final String textcode) {
		try {
			
			// The current millisecond time names the job's temp directory. That directory also
			// holds log.txt and forms the path returned to the caller.
			final String tmp = BelroRiaProperties.getInstance().getTempDirectory() + "/" + System.currentTimeMillis();
			File fileTmp = new File(tmp);
			fileTmp.mkdirs();

			SbLoggerListener logListener = new SbLoggerListenerImplFile(tmp + "/log.txt","indexes");
			// The listener is removed in the thread's finally block, so it only lasts for the
			// background job.
			SbLogger.addLogListener(logListener);
			
			SbLogger.postMessage("Writing static index files for '" + textcode + "'","indexes");
			
			Thread th = new Thread() {
				public void run() {
					try {
						// The textcode is a LIKE pattern, so % selects every book.
						String sql = "select textcode, textname from BOOKINFO where textcode like '" + escapeSql(textcode) + "' order by textcode";
						SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().
							getSbDBConnection().createRecordSet("",sql);
						int t = rs.getTotalRowCount();
						
						for(int i=0;i<t;i++) {
							String tc = rs.getRow(i).getString("textcode");
							// Empty textcodes are skipped; a failure on one book is logged and the
							// loop goes on to the next.
							if(tc.length() > 0) {
								try {
									BookIndex bi = new BookIndex(tc);
									bi.writeIndexes(tmp);
								}
								catch (Exception hme) {
									SbLogger.postMessage(hme);
								}
							}
						}
			
					}
					catch (SbException sb) {
						// Only SbException from the listing query is caught here; the finally
						// block still removes the log listener on any exit.
						SbLogger.postMessage("Error writing index","indexes",sb);
					}
					finally {
						SbLogger.getInstance().removeLogListener(logListener);
					}
				}
			};
			
			th.start();
			
			// Returned right after the thread starts, before any file is written; log.txt under
			// this path grows while the job runs.
			String logPath = "/temp/" + fileTmp.getName();
			
			return logPath;
		}
		catch (Exception e) {
			SbLogger.postMessage(e);
			// Null means the temp directory, listener or thread could not be set up.
			return null;
		}
	}
	
	
	public static String writeIndexesForAsync(final String textcodeIn, final boolean dirtyOnly) {
		try {
			
			final String tmp = BelroRiaProperties.getInstance().getTempDirectory() + "/" + System.currentTimeMillis();
			File fileTmp = new File(tmp);
			fileTmp.mkdirs();

			// The file listener is registered with a null category, unlike writeIndexesFor which
			// passes indexes.
			SbLoggerListener logListener = new SbLoggerListenerImplFile(tmp + "/log.txt",null);
			SbLogger.addLogListener(logListener);
			
			SbLogger.postMessage("Writing static index files for: " + textcodeIn,"indexes");
			
			Thread th = new Thread() {
				public void run() {
					Connection conn=null;
					Statement stmt=null;
					try {
						// One connection and statement serve the book listing and every per-book
						// dirty check; both are closed in finally.
						conn=BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
						stmt = conn.createStatement();
						String sql = "SELECT TEXTCODE FROM BOOKINFO WHERE TEXTCODE LIKE '" + escapeSql(textcodeIn) + "' ORDER BY TEXTCODE";
						SbRecordSet rs = new SbRecordSetFromResultSet(stmt.executeQuery(sql),"book titles");
						
						int t = rs.getTotalRowCount();
						for(int i=0;i<t;i++) {
							String title = rs.getRow(i).getString("textcode");
							int dirtyCount=0;
							
							if(dirtyOnly) {
								SbLogger.postMessage("Checking if indexes need to be written for: " + title,"index");
								// Counts this book's solutions created after STATIC_INDEX_WRITTEN,
								// or all of them if that column is null. A positive count means
								// the book gets rewritten.
								sql = "SELECT COUNT(*) FROM SOLUTIONS s, BOOKINFO b WHERE s.BOOKTITLE = '" + escapeSql(title) + "'" +
										" AND s.BOOKTITLE = b.TEXTCODE " +
										" AND (CREATEDATE > STATIC_INDEX_WRITTEN " +
										" OR STATIC_INDEX_WRITTEN IS NULL)";
								
								SbRecordSet rsCheck = new SbRecordSetFromResultSet(stmt.executeQuery(sql),"book titles");
								dirtyCount = SbUtilities.getInt(rsCheck.getRow(0).getColumnValue(0));
							}
							else {
								// Without dirtyOnly every matched book is treated as dirty and
								// rewritten.
								dirtyCount=1;
							}
							
							if(dirtyCount > 0) {
								SbLogger.postMessage("static indexes are being written for: " + title,"index");
								BookIndex bi = new BookIndex(title);
								bi.writeIndexes(tmp);
							}
						}
			
					}
					catch (Exception sb) {
						SbLogger.postMessage("Error writing index","indexes",sb);
					}
					finally {
						// Close errors are swallowed so the connection close and listener removal
						// that follow still run.
						if(stmt != null) {
							try {
								stmt.close();
							}
							catch (Exception e) {}
						}
						if(conn != null) {
							try {
								conn.close();
							}
							catch (Exception e) {}
						}
					
						SbLogger.getInstance().removeLogListener(logListener);
					}
				}
			};
			
			th.start();
			
			String logPath = "/temp/" + fileTmp.getName();
			
			return logPath;
		}
		catch (Exception e) {
			SbLogger.postMessage(e);
			return null;
		}
	}
	

	/** Create the static index files for this textcode blocking
	 * 
	 * @throws BelroRiaException
	 */
	public void writeIndexes(String tempBase) throws BelroRiaException {
		// Renders and writes to disk.
		writeIndexes(tempBase,true);
	}
	
	
	/**
	 * Page range found by the constructor.
	 */
	public int getMinPage() { return minPage; }
	public int getMaxPage() { return maxPage; }
	

	/** Create the static index files for this textcode
	 * 
	 * @throws BelroRiaException
	 */
	public void writeIndexes(String tempBase, boolean writeOutput) throws BelroRiaException {
		
		Connection conn=null;
		try {
			// This connection feeds every solution search for the index and pages, and is closed
			// in finally.
			conn=BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
			
			// Final destination is <outputDir>/<textcode>; the staging copy below is
			// <tempBase>/<textcode>.
			File indexFileBase = new File(_outputDir, textcode);
			SbLogger.postMessage("output base: " + _outputDir,"indexes");
			SbLogger.postMessage("temp base: " + tempBase,"indexes");
			SbLogger.postMessage("tutor index: " + _tutorIndexFile,"indexes");
			SbLogger.postMessage("write output: " + writeOutput,"indexes");
			
			File fileBase = new File(tempBase, textcode);
			// remove any old files before starting
			if(writeOutput) {
				// Only when writing is the staging directory emptied or created. With writeOutput
				// false, pages are rendered but nothing on disk changes.
				if(fileBase.exists())
					SbFile.deleteChildren(fileBase);
				else
					fileBase.mkdirs();
			}
			
			// The page with the most solutions becomes the index's default page. A result of 0 is
			// only logged as a warning and is still passed to the writer.
			int defaultPage = SolutionIndexManager.getInstance().pageWithMostSolutions(solutionLink);
			if(defaultPage == 0) {
				SbLogger.postMessage("Warning: no default page found for: " + textcode,"indexes");
			}
			else {
				SbLogger.postMessage("default page: " + defaultPage,"indexes");
			}
			
			SbLogger.postMessage("min page: " + minPage + "    max page: " + maxPage,"indexes");
			
			// write index file
			{
				SbLogger.postMessage("writing index for '" + textcode + "'","indexes");
				String resultIndex = _probIndexWriter.getOutputIndex(conn, _tutorIndexFile, defaultPage, minPage, maxPage);
				// A null rendering means no index.html is written.
				if(resultIndex != null && writeOutput) {
					File fileOut = new File(fileBase, "index.html");
					SbFile sbfile = new SbFile(fileOut);
					sbfile.setFileContents(resultIndex);
					sbfile.writeFileOut();
				}
			}
			
			int cnt = 0;

			// write index by page, format p_00000.html
			for(int page=minPage;page<=maxPage;page++) {
				String spage = "000000" + page;
				// Pads to five digits: page 7 gives "0000007", whose last five characters are
				// "00007", so the file is p_00007.html. Pages above 99999 keep only their last
				// five digits.
				spage = spage.substring(spage.length()-5,spage.length());
				if(cnt + 1 == 0)
					SbLogger.postMessage("written so far '" + cnt + "'...","indexes");

				
				// Each page is rendered even when writeOutput is false.
				String result = _probIndexWriter.getOutputPages(conn, page);
				
				if(writeOutput) {
					File fileOut = new File(fileBase, "p_" + spage + ".html");
					SbFile sbfile = new SbFile(fileOut);
					sbfile.setFileContents(result);
					sbfile.writeFileOut();
					// cnt counts only files written, so the final log shows 0 when output is off.
					cnt++;
				}
			}
			
			if(writeOutput) {
				// The copy and the written-marker run only after every page succeeded, since any
				// exception jumps to the catch first.
				moveFilesToStatic(indexFileBase, fileBase);
				BookInfoManager.getInstance().getBookInfo(textcode).setStaticIndexesWritten();
			}
			
			SbLogger.postMessage("wrote: " + cnt,"indexes");
		}
		catch (Exception e) {
			// Every failure is wrapped with the textcode in the message.
			throw new BelroRiaException(e,"Error writing index for '" + textcode);
		}
		finally {
			if(conn != null) {
				try {
					conn.close();
				}
				catch (Exception e) {}
			}
		}
		
	}
	
	/**
	 * Clears the destination, recreates it and copies each top-level staging file into it; the
	 * staging files are left in place.
	 */
	private void moveFilesToStatic(File indexBase, File tempBase)  throws Exception {

		SbLogger.postMessage("moving files from '" + tempBase + "' to '" + indexBase + "'","indexes");

		if(indexBase.exists()) {
			removeExisting(indexBase);
		}

		// mkdirs also returns false when the directory already exists, so this fails if
		// removeExisting could not delete it.
		if(indexBase.mkdirs() == false) {
			throw new BelroRiaException("Could not create destination directory path");
		}

		File[] files = tempBase.listFiles();
		for(int i=0;i<files.length;i++) {
			SbFile.copyFileNIO(files[i], new File(indexBase, files[i].getName()));
		}
	}

	/**
	 * Children go first because File.delete only removes an empty directory.
	 */
	private void removeExisting(File file)  throws Exception {

		SbLogger.postMessage("removing existing index directory","indexes");

		if(file.exists()) {
			SbLogger.postMessage("removing '" + file + "'","indexes");
			SbFile.deleteChildren(file);
			file.delete();
		}
	}
	
	
	
	
	/** Main entry point to perform processing
	 *   
	 * @param args
	 */
	public static void main(String[] args) {
		String sql=null;
		try {
			// Options must be loaded before any getOption call below.
			SbUtilities.addOptions(args);
			SbLogger.addLogListener(new SbLoggerListenerImplVerbose("indexes"));
			String logFile = SbUtilities.getOption("bookindexes_write.log", "-log");
			SbUtilities.getOption(null, "-template");
			// Defaults to true; false renders pages without touching any directory.
			boolean writeOutput = SbUtilities.getBoolean(SbUtilities.getOption("true", "-write_output"));
			String tutorIndex = SbUtilities.getOption("index.html", "-tutor_index");
			String bookindexProps = SbUtilities.getOption(null, "-properties_class");
			
			BelroRiaProperties hmp = BelroRiaProperties.getInstance();
			// Defaults to the web base followed by the static book indexes directory.
			String outputDir = SbUtilities.getOption(hmp.getBelroRiaWebBase() + hmp.getStaticBookIndexesDir(), "-output");

			// add a specific file logger
			SbLogger.addLogListener(new SbLoggerListenerImplFile(logFile, null));
			
			// A LIKE pattern; -book=% processes every book.
			String bookTitle = SbUtilities.getOption(null, "-book");
			if(bookTitle == null) {
				throw new BelroRiaException("Please specify a textcode with -book.  Use -book=% for all");
			}
			
			/** go through all books
			 * 
			 */

			sql = "select textcode, textname from BOOKINFO where textcode like '" + escapeSql(bookTitle) + "' order by textcode";
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().
				getSbDBConnection().createRecordSet("",sql);
			int t = rs.getTotalRowCount();
			
			for(int i=0;i<t;i++) {
				String textCode = rs.getRow(i).getString("textcode");
				if(textCode.length() > 0) {
					try {
					    // Each book gets its own properties instance and writer.
					    BookIndex bi = new BookIndex(textCode, outputDir, tutorIndex, bookindexProps);
					    bi.writeIndexes(hmp.getTempDirectory(), writeOutput);
					} 
					catch (BelroRiaException hme) {
						System.out.println(hme.getAllMessages(true));
						SbLogger.postMessage(hme);
					}
				}
			}
		} 
		catch (Exception e) {
			SbLogger.postMessage(e);
		}
		
		SbLogger.postMessage("Complete!","indexes");
		
		// Exits with status 0 even after an error.
		System.exit(0);
	}
	
}

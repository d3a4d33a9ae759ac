/*
 * Runs one uploaded file through a loader in a background thread, chosen by flags: concordance,
 * INMH index, INMH links, INMH assessment, or by default a full solution database load followed by
 * a per-book post-process. Progress messages go to log.txt in the temp directory through a logger
 * listener that the constructor registers and run removes when it ends. Calling start sends the
 * browser a link to that directory. After a load that throws nothing, the server caches are
 * flushed.
 */
package belroria.upload;

import belroria.BookInfo;
import belroria.BookInfoManager;
import belroria.BelroRiaDatabaseLoader;
import belroria.BelroRiaProperties;
import belroria.concordance.ConcordanceFile;
import belroria.flusher.BelroriaFlusher;
import belroria.inmh.INeedMoreHelpIndex;
import belroria.inmh.link.HelpReferenceLinks;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import sb.logger.SbLogger;
import sb.logger.SbLoggerEvent;
import sb.logger.SbLoggerListener;
import sb.logger.SbLoggerListenerImpl;

public class UploadThread extends Thread {
	
	File file;
	String tempDirectory;
	boolean isConcordance;
	boolean isInmh;
	boolean isInmhLink;
	boolean isInmhAssessment;
	PrintWriter responsePrintWriter;
	File logFile;
	PrintWriter logFileOut;
	SbLoggerListener logListener = new UploadLogListener();

	public UploadThread(File file, String tempDirectory, 
			PrintWriter responsePrintWriter,
			boolean isConcordance,
			boolean isInmh,
			boolean isInmhLink,
			boolean isInmhAssessment) throws IOException{
		this.file = file;
		this.isInmh = isInmh;
		this.isInmhAssessment = isInmhAssessment;
		this.isConcordance = isConcordance;
		this.isInmhLink = isInmhLink;
		this.tempDirectory = tempDirectory;
		this.responsePrintWriter = responsePrintWriter;
		// The log file sits in the temp directory, and the last segment of that directory's name
		// becomes the /temp/ link in start.
		this.logFile = new File(tempDirectory + "/log.txt");
		
		logFileOut = new PrintWriter(new FileWriter(logFile));
		logFileOut.println("Belroria Database Loading: " + file.getName());
		logFileOut.println("\nPRESS REFRESH TO GET LATEST STATUS!\n");				
		
		// Registering here means messages posted before run begins are captured too.
		SbLogger.addLogListener(logListener);
	}
	
	public File getLogFile() {
		return logFile;
	}
	
	public synchronized void start() {
		String lf = logFile.getParentFile().getName();
		responsePrintWriter.println("<br><br>Database upload process has been started.");
		responsePrintWriter.println("<br>You can monitor it's progress from:");
		// For temp directory /x/temp/u123 the link is /temp/u123.
		responsePrintWriter.println("<br><a href='/temp/" + lf + "'>Upload directory</a>");
		super.start();
	}
	
	public void run() {
		try {
			// The flags are checked in this order, so if several are true only the first takes
			// effect.
			if(isConcordance) {
				new ConcordanceFile(file);
			} else if(isInmh) {
				(new INeedMoreHelpIndex(file)).process();
			} else if(isInmhLink) {
				HelpReferenceLinks refLinks = HelpReferenceLinks.parseXml(file);
				refLinks.processLinks();
			} else if (isInmhAssessment) {
				new InmhAssessmentUpload(file);
			}else {
				BelroRiaDatabaseLoader loader = new BelroRiaDatabaseLoader(BelroRiaProperties.getInstance().getDataSource(),true);
				// Points the results at the upload directory so the book index step writes its
				// logs beside log.txt.
				loader.getResults().setLogDirectory(logFile.getParentFile());
				loader.parseDirectory(tempDirectory);
				postProcessUpload(loader.getResults());
			}
			SbLogger.postMessage("\n!!! Processing of '" + file.getName() + "' completed !!!\n","upload");  
			
			SbLogger.postMessage("Flushing Belroria server ...");
			// Flushing runs only when the load did not throw.
			BelroriaFlusher.getInstance().flushAll();
		}
		catch (Exception e) {
			SbLogger.postMessage("Error loading solutions","error", e);
		}
		finally {
			// Removing the listener before closing the writer keeps later messages out of a closed
			// log.
			SbLogger.getInstance().removeLogListener(logListener);
			
			try {
				logFileOut.flush();
				logFileOut.close();
			}
			catch(Exception ep) {
				SbLogger.postMessage("Error closing log file","error",ep);
			}
		}
		
	}

	/** Run the proper table/static file creation routines.
	 * @throws Exception 
	 */
	private void postProcessUpload(UploadResults results) throws Exception {
		
		// The book of the first uploaded solution picks the post-processor: bookindex, testset, or
		// a default that only prints.
		BookInfo book = BookInfoManager.getInstance().getBookInfo(results.getTextCode());
		String indexType = book.getIndexType();
		
		UploadPostProcess postProcessor = UploadPostProcessFactory.create(indexType);
		postProcessor.process(results);
	}

	class UploadLogListener extends SbLoggerListenerImpl {
		public UploadLogListener() {
			super(null);
		}

		public void handleMessageEvent(SbLoggerEvent e) {
			String type = e.getType();
			// Messages are written during an INMH or INMH link upload, or when their type is
			// concordance, upload, indexes or testset; other messages only have their type printed
			// to standard output.
			if (isInmh || isInmhLink || type.equals("concordance")
					||type.equals("upload")|(type.equals("indexes")|type.equals("testset"))) {
				String msg = "";
				Throwable t  = e.getThrowable();
				if(t != null) {
					msg = "Exception: " + t.getMessage() + "  ";
				}
				msg += e.getMessage();
				
				// Each message is flushed at once, so refreshing the upload directory shows the
				// current progress.
				logFileOut.write(msg+"\n");
				logFileOut.flush();
			}
			else {
			    System.out.println(type);
			}
		}
	}
}

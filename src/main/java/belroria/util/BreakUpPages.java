/*
 * Walks a directory tree whose root path must end in "yahoo" and splits every .html file it finds
 * into two snippet files in the same folder. processPages recurses through directories and hands
 * each page to processIndex. processIndex copies the lines between <head> and </head> into
 * index_head.snip, and the lines between a <body...> line and </body> into index_body.snip.
 */
package belroria.util;

import java.io.File;

import sb.util.SbFile;
import sb.util.SbStringList;

/** Break up old Yahoo pages into multiple file for use in pieces for the new dynamic page layout.
 */

public class BreakUpPages {
	public BreakUpPages(String baseDir) throws Exception {
		// The test is a plain suffix check: "/site/yahoo" passes, but "/site/yahoo/" is rejected.
		if(!baseDir.endsWith("yahoo")) {
			throw new Exception("Only for yahoo files");
		}
		processPages(new File(baseDir));
	}
	
	private void processPages(File file) throws Exception {
		if(!file.exists()) {
			throw new Exception("File '" +
					file.toString() + " does not exist");
		}		
		
		if(file.isDirectory()) {
			File[] kids = file.listFiles();
			for(int i=0;i < kids.length;i++) {
				processPages(kids[i]);				
			}
		}
		else if(file.getName().endsWith(".html")) {
			processIndex(file);
		}
	}
	
	private void processIndex(File file) throws Exception {
		System.out.println("Processing: " + file.toString());
		SbFile sbfile = new SbFile(file);
		SbStringList sbl = sbfile.getFileContents();
		SbFile outFile = null;
		SbStringList sblOut = new SbStringList();
		
		// Markers must fill the whole line exactly, except the body opener, which only has to
		// start with "<body" so it may carry attributes.
		sbl.setHead();
		while(sbl.isMore()) {
			String line = sbl.getNext();
			if(line.equals("<head>")) {
				// The marker lines themselves are never collected; only the lines between them go
				// into sblOut.
				outFile = new SbFile(new File(file.getParent(),"index_head.snip"));
				outFile.setFileContents(sblOut);
			}
			else if(line.equals("</head>")) {
				outFile.writeFileOut();
				// The source page is deleted as soon as its head snippet is written; the remaining
				// lines still come from the list read at the start.
				file.delete();
				outFile = null;
				sblOut.clear();
			}
			else if(line.startsWith("<body")) {
				outFile = new SbFile(new File(file.getParent(),"index_body.snip"));
				outFile.setFileContents(sblOut);
			}
			else if(line.equals("</body>")) {
				outFile.writeFileOut();
				outFile = null;				
				sblOut.clear();				
			}
			else if(outFile == null) {
				continue;
			}
			else {
				sblOut.addElement(line);							
			}
		}
	}
	
	public static void main(String args[]) {
		try {
			if(args.length != 1) {
				throw new Exception("Usage: breakuppages startdir");
			}
			new BreakUpPages(args[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

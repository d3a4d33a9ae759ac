/*
 * Regenerates index.html for every problem, active or not, in each book whose title starts with a
 * given prefix, writing into an output hierarchy of solution path plus problem index. Each page is
 * rendered with a tutor fragment path, and when an images folder is given, the files beside each
 * problem in the matching source folder are copied next to the new page. The constructor does the
 * whole run; main reads the options, rejects an images folder equal to the output folder and
 * starts it.
 */
package belroria.solution;

import belroria.BelroRiaProperties;
import belroria.SolutionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.PreparedStatement;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImplFile;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.util.SbException;
import sb.util.SbFile;
import sb.util.SbStreamCopier;
import sb.util.SbUtilities;

/** Generates the 'index.html' in static solution
 *  folders from 'solutions' database table. Optionally will copy
 *  all image files to the static hierachy for the new static files.
 *  
 *
 */
public class SolutionFixupWriteStatic {

    PreparedStatement _prepSt;
    
    /**
     * Number of pages written; logged every 1000 pages and as a final total.
     */
    int _count;
    
    /**
     * Performs the entire write during construction; any exception, including one from copying
     * images, ends the run as an SbException.
     */
    public SolutionFixupWriteStatic(String book, String tutor, String output, String imagesBaseDir) throws SbException {
        
        try {
        	SbLogger.postMessage("writing index.html for: " + book + "", "staticwriter");
        	SbLogger.postMessage("images directory: " + imagesBaseDir + "", "staticwriter");
        	SbLogger.postMessage("output directory: " + output + "", "staticwriter");
        	
            DataSource source = BelroRiaProperties.getInstance().getDataSourceObject();
           
            // Same prefix match as the token fixup: quotes doubled, % appended, each title once,
            // alphabetical.
            String sSQL = "select DISTINCT BOOKTITLE FROM SOLUTIONS WHERE BOOKTITLE LIKE '" + escapeSql(book) + "%' ORDER BY BOOKTITLE";
            SbRecordSet rsB = source.getSbDBConnection().createRecordSet("",sSQL);            
            for (int iB=0; iB < rsB.getTotalRowCount(); iB++) {

               	String sBook = (String)rsB.getColumnValue(iB,"BOOKTITLE");
               	// Unlike the token fixup, inactive rows are included, and problems are written in
               	// PROBLEMINDEX order.
               	sSQL =  "select PROBLEMINDEX FROM SOLUTIONS S WHERE BOOKTITLE = '" + escapeSql(sBook) + "' ORDER BY PROBLEMINDEX";
               
               	SbRecordSet rs = source.getSbDBConnection().createRecordSet("",sSQL);
               	SbLogger.postMessage("updating book: " + sBook + "(solutions: " + rs.getTotalRowCount() + ")", "staticwriter");
            	int t = rs.getTotalRowCount();
            	for(int i=0;i<t;i++) {

            		SbRecordSetRow row = rs.getRow(i);
               
            		String sID   = row.getString("PROBLEMINDEX");
            		Solution solution = SolutionManager.getSolution(sID);
            		
            		// The page is rendered from the problem index and the tutor fragment path; the
            		// loaded solution object supplies only the folder path here.
            		String html = Solution.getProcessedHTML(sID, null, tutor, null, true);
            		// Example: output "./out" and solution path "b1" give "./out/b1/"; a slash is
            		// added only when missing, so with id "p7" the page goes to
            		// "./out/b1/p7/index.html".
            		String path = output + "/"+  solution.getSolutionPath();
            		if(!path.endsWith("/")) {
            			path += "/";
            		}
            		
            		path += sID;
            		final String outFileName = path + "/index.html";
            		
            		int ii=2;
            		File pathFile = new File(path);
            		// Creates the problem folder before the write; the same folder is the
            		// destination for copied images.
            		pathFile.mkdirs();
                    
            		SbFile sf = new SbFile(outFileName);
            		sf.setFileContents(html);
            		sf.writeFileOut();
               
            		// A null or empty images option skips copying entirely.
            		if(imagesBaseDir != null && imagesBaseDir.length() > 0) {
            			// Source folder is imagesBaseDir/solutionPath/sID, mirroring the output
            			// layout.
            			File imageDir = new File(imagesBaseDir + "/" + solution.getSolutionPath(),sID);               
            			copyImages(imageDir,pathFile);
            		}
            		
            		_count++;
            		if(_count % 1000 == 0) {
            			SbLogger.postMessage("wrote: " + _count, "staticwriter");
            		}
            	}
            }
            
            SbLogger.postMessage("total written: " + _count, "staticwriter");           
        }
        catch(Exception e) {
            throw new SbException(e, "Error creating static solution writer");
        }
        
    }
    
    /** Doubles single quotes so the value can be placed inside a SQL string literal */
    private static String escapeSql(String value) {
    	return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Copies each entry of from into to except index.html, so the page just written is not
     * replaced. If from does not exist, listFiles returns null, and the resulting exception
     * becomes an SbException that ends the whole run.
     */
    private void  copyImages(File from, File to)  throws SbException {
    	try {
    		File[] fileKids = from.listFiles();
    		int t=fileKids.length;

    		for(int iKid=0;iKid < t;iKid++) {
    			File fileKid = fileKids[iKid];
    			String sFileName = fileKid.getName();
    			if(!sFileName.equals("index.html")) {
    				String sSource   = fileKid.getCanonicalPath();
    				String sFileDest = to.toString() + "/" + sFileName;
    				copyFile(sSource,sFileDest);
    			}
    		}
    	}
    	catch(Exception e) {
    		throw new SbException(e,"Error copying all files: " + from.getPath());
    	}
    }
    
    public static void copyFile(String sSourceFile, String sDestFile)   throws SbException {

        try {
            File fileSource = new File(sSourceFile);
            // A missing source gets its own message; the first catch below rethrows it without
            // wrapping it again.
            if (!fileSource.exists()) {
                throw new SbException("Source '" + sSourceFile	+ "' does not exist");
            }

            File fileDest = new File(sDestFile);
            // Parent folders are created on demand so a copy can target a folder that does not
            // exist yet.
            if (!fileDest.getParentFile().exists()) {
                fileDest.getParentFile().mkdirs();
            }

            FileInputStream fis = new FileInputStream(fileSource);
            // The nested finally blocks close the output stream and then the input stream, even
            // when the copy throws.
            try {
                FileOutputStream fos = new FileOutputStream(fileDest);
                try {
                    SbStreamCopier.copy(fis, fos);
                } finally {
                    fos.close();
                }
            } finally {
                fis.close();
            }
        } catch (SbException se) {
            throw se;
        } catch (Exception e) {
            throw new SbException(e, "Error copying: " + sSourceFile + " to "
                    + sDestFile);
        }
    }
    
    
    public static void main(String args[]) {

    	SbLogger.addLogListener(new SbLoggerListenerImplVerbose(null));
    	
    	try {
            SbUtilities.addOptions(args);

            // At least three arguments are required, even though every option after book has a
            // default.
            if(args.length < 3) {
            	throw new Exception("Usage: -book=TEXTCODE -tutor=[/web/tutor/solution_fragment.html] -output=[./solutionimages_out] -images=solutionimages_tocopy");
            }
            String book = SbUtilities.getOption("%","-book");
            String tutor = SbUtilities.getOption("/web/tutor/solution_fragment.html","-tutor");            
            String baseDir = SbUtilities.getOption("./solutionimages_out","-output");
            String imagesBaseDir = SbUtilities.getOption(null,"-images");
            // Stops copied images from being written into their own source hierarchy.
            if(imagesBaseDir != null && imagesBaseDir.equals(baseDir)) {
            	throw new Exception("images and basedir cannot be the same.  Do not want to overwrite, do you?");
            }
            	
            SbUtilities.isStandAlone(true);
            // Log messages also go to static_writer.log in the working directory.
            SbLogger.addLogListener(new SbLoggerListenerImplFile("static_writer.log",null));
            
            new SolutionFixupWriteStatic(book,tutor,baseDir,imagesBaseDir);

            System.out.println("Complete!!");
            System.exit(0);

        }
        catch(Exception e) {
            SbLogger.postMessage(e);
        }
        
        
    }
}

/*
 * Builds a static offline copy of a problem book. The constructor loads the book text from the
 * GT_CONFIG row whose name matches the package name. writePackage then gives each problem its own
 * directory under solutionimages, fills it with a rendered index.html and the problem's image
 * files, and finally writes a book index. The Book built by the constructor is what writePackage
 * reads.
 */
package belroria.packager;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.ProblemID;
import belroria.generic.Book;
import belroria.generic.BookWriter;
import belroria.generic.Problem;

import java.io.File;
import java.io.FileNotFoundException;

import sb.client.data.SbRecordSet;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImpl;
import sb.util.SbFile;
import sb.util.SbMessage;
import sb.util.SbOptions;

public class Packager {

	String _packageName;
	Book   _book;
	
	public Packager(String packageName) throws BelroRiaException {
		try {
			this._packageName = packageName;
			// single quotes are doubled so the name stays a literal
			String sql = "select * from GT_CONFIG where name = '" + (packageName == null ? null : packageName.replace("'", "''")) + "'";
			
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
			// This exception is caught by the constructor's own handler, so callers see it wrapped
			// in a BelroRiaException with the message "Error".
			if(rs.getTotalRowCount() == 0)
				throw new BelroRiaException("No package found");
			
			// Only the first matching row is used, and its textcode column is the book source.
			this._book = new Book(rs.getRow(0).getString("textcode"));		
		}
		catch(Exception e) {
			throw new BelroRiaException(e,"Error");
		}
	}
	
	public void writePackage(String outputDir) throws BelroRiaException {
		try {			
			int i=1;
			Problem problems[] = _book.getProblems(); 
			for(int p=0;p<problems.length;p++) {
				Problem prob = problems[p];
				
				ProblemID probId = prob.getProblemID();
				String guid = probId.getGUID();
				
				// Example: outputDir /tmp/out, solution path a/b and GUID g1 give
				// /tmp/out/solutionimages/a/b/g1.
				String outputPath = outputDir + "/solutionimages/" + probId.getSolutionPath() + "/" + probId.getGUID();
				
				File fdir = new File(outputPath);
				// The directory is created first because writeOutSolution writes index.html and
				// copies images into it; the mkdirs result is not checked.
				fdir.mkdirs(); // make sure directory exists
				
				writeOutSolution(outputPath, probId);
			}
		
			BookWriter writer = new BookWriter(_packageName, "http://localhost:8080", outputDir + "/index");
			writer.writeIndex();			
		}
		catch(Exception e) {
			throw new BelroRiaException(e,"Error writing package");
		}
	}
	
	private void writeOutSolution(String output, ProblemID probId) throws Exception {
		String url = "http://localhost:8080/tutor3/tutor.jsp?index=" + probId.getGUID() + "&basedir=../../../../../..";
		BookWriter.createStaticContent(url,output +"/index.html");
		
		String imageDir = BelroRiaProperties.getInstance().getSoulutionImageDir() + "/"+ probId.getSolutionPath() + "/" +probId.getGUID();
		copyProblemResources(imageDir, output);		
	}
	
	private void copyProblemResources(String from, String output) throws Exception {
		File file = new File(from);
		// A missing image directory stops the whole package, because writePackage wraps the
		// exception and leaves the loop.
		if(!file.exists())
			throw new FileNotFoundException(from);
		
		File fileKids[] = file.listFiles();
		for(int iKid=0;iKid<fileKids.length;iKid++) {
			File fileKid = fileKids[iKid];
			
			String name = fileKid.getName();
			
			String source = fileKid.getCanonicalPath();
			String sourceLc = source.toLowerCase();
			// Matching uses the lowercased path, so Fig.JPG counts, and the copy gets a lowercase
			// name (fig.jpg). Other files and subdirectories are skipped without recursion.
			if(sourceLc.endsWith(".jpg") ||
				sourceLc.endsWith(".bmp") ||
				sourceLc.endsWith(".gif") ) {
			
				SbFile.copyFile(source, output + "/" + fileKid.getName().toLowerCase());			
			}
		}
		
	}

	public static void main(String[] args) {
		try { 
			SbLogger.addLogListener(new SbLoggerListenerImpl(null));
			SbOptions.getInstance().setOptions(args);
						
			Packager packager = new Packager("yahoo");
			String output = BelroRiaProperties.getInstance().getTempDirectory() + "/packager";
			packager.writePackage(output);
			
			System.out.println("Package was written");
			
		}
		catch(Exception e) {
			SbMessage.showMessageBox(e);
		}
	}

}

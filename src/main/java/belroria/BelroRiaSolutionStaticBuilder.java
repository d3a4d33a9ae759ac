/*
 * Saves a static HTML copy of each solution's tutor page. The constructor loads the problem
 * indexes of solutions created after a fixed cutoff. buildStaticPages then fetches each page from
 * the tutor web server and writes it to index.html under the solution image directory, in a folder
 * named by the index inside the solution's own path.
 */
package belroria;

import belroria.solution.Solution;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.sql.SQLException;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSource;
import sb.datasource.DataSourceManager;
import sb.server.SbDBConnection;
import sb.util.SbException;
import sb.util.SbMessage;
import sb.util.SbUtilities;

public class BelroRiaSolutionStaticBuilder {
	SbRecordSet _rsIndex;
	
	public BelroRiaSolutionStaticBuilder() throws SQLException, SbException {
    String sBelroRiaDS = BelroRiaProperties.getInstance().getDataSource();
    DataSource source = DataSourceManager.getInstance().getDataSource(sBelroRiaDS);
	  source.getConnection();
    SbDBConnection conn = source.getSbDBConnection();
    _rsIndex = conn.createRecordSet("", "SELECT PROBLEMINDEX FROM SOLUTIONS WHERE CREATEDATE > '2003-1-1'");
	}

  public void buildStaticPages() throws SbException {
  	String sBaseDir = BelroRiaProperties.getInstance().getSoulutionImageDir();
  	File fileDir = new File(sBaseDir);
  	fileDir.mkdirs();
  	  	
    int iTotalCnt = _rsIndex.getTotalRowCount();
    // Each index is handled on its own: a failed fetch or write is printed and the loop goes on.
    for(int iIndex=0;iIndex < iTotalCnt; iIndex++) {
    	SbRecordSetRow row = _rsIndex.getRow(iIndex);
    	String sIndex = row.getString("problemindex");
    	String sUrl = BelroRiaProperties.getInstance().getBelroRiaHomeURI();
    	sUrl = "http://tutor.example/tutor2/tutor.jsp?index=" + sIndex;
  	  try {
  	    long lngStart = System.currentTimeMillis();
  	    String sHTML = SbUtilities.getResourceFromWebServer(new URL(sUrl));
  	    long lngEnd = System.currentTimeMillis()-lngStart;
  	    
  	    try {
  	    	Solution solution = SolutionManager.getSolution(sIndex);
  	    	// For example, base dir B, solution path P and index X give B/P/X/index.html, the
  	    	// layout in which the orphan finder takes the folder name as a PROBLEMINDEX.
  	    	String sSolutionPath = sBaseDir + "/" + solution.getSolutionPath() + "/" + sIndex;

  	    	File file = new File(sSolutionPath);
  	    	file.mkdirs();
  	    	file = new File(file, "index.html");
  	    	
  	    	// The writer is closed in finally so that a failed write still releases the file.
  	    	FileWriter fw = new FileWriter(file);
  	    	try {
  	    	  fw.write(sHTML);
  	    	  fw.flush();
  	    	} finally {
  	    	  fw.close();
  	    	}
  	    	
  	    	SbMessage.println("Wrote: " + file.getCanonicalPath());
  	    	
  	    }catch(Exception e) {
  	    	SbMessage.println(e,"Error writing file");
  	    }
  	  }catch(Exception e) {
  	    SbMessage.println("Error testing: " + e.getMessage());
  	  }
    }
  	
	}
	
  public static void main(String[] args)  {
		try {			
	    BelroRiaSolutionStaticBuilder builder = new BelroRiaSolutionStaticBuilder(); 
			builder.buildStaticPages();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
  
}

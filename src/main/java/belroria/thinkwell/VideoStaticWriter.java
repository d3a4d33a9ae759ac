/*
 * Mirrors pages rendered by a web server on localhost:8080 into static HTML files under the
 * configured static videos directory. main first writes the two top-level index pages. It then
 * creates a writer for each level-1 subject in TW_TOC, whose constructor empties that subject's
 * folder, and calls writeStaticFiles. That method fetches a subject index, one index per level-2
 * section, one page per group below each section, and the shared samples page. Each body goes to a
 * file whose folder and file names come from the lowercased makeGUID of the subject, section and
 * group titles.
 */
package belroria.thinkwell;

import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.util.SbFile;
import sb.util.SbUtilities;

public class VideoStaticWriter  {
	String subject;
	
	/**
	 * Initialised before either constructor body runs, so the no-argument instance used for the
	 * main index also has it.
	 */
	String baseDir = BelroRiaProperties.getInstance().getBelroRiaWebBase() + "/" +
				     BelroRiaProperties.getInstance().getStaticVideosDir();
	
	/**
	 * Folder for one subject; it stays null in the no-argument instance, so that instance only
	 * supports writeMainIndex.
	 */
	File _groupOutput;
	
	protected VideoStaticWriter() throws Exception {
	}
	
	public VideoStaticWriter(String subject) throws Exception {
		this();
		
		this.subject = subject;
		
		_groupOutput = new File(baseDir,BelroRiaUtilities.makeGUID(subject).toLowerCase());
		SbFile.deleteChildren(_groupOutput);
	}
	
	public void writeStaticFiles() throws Exception {
		// where we will write the files
		File groupOutput = new File(baseDir,BelroRiaUtilities.makeGUID(subject).toLowerCase());
		SbFile.deleteChildren(groupOutput);
		outputIndexFiles();		
		outputGroupFiles();
		outputSamples();
	}
	
	private void outputIndexFiles() throws Exception {
		try {
			_groupOutput.mkdirs();
			
			// get whole section page
			String url = "http://localhost:8080/videos/video_section_template.jsp?subject=" + URLEncoder.encode(subject);
			String html = SbUtilities.getResourceFromWebServer(url);
			
			File thisSectionFile = new File(_groupOutput,"index.html");
			SbFile fileOut = new SbFile(thisSectionFile);
			fileOut.setFileContents(html);
			fileOut.writeFileOut();
			
			// Single quotes in the subject are doubled so the value stays inside the SQL literal;
			// the level 2 rows are the subject's sections, whose titles name the section folders.
			String sql = "select * from TW_TOC where subject = '" + subject.replace("'", "''") + "' and level = 2";
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
			for(int i=0;i<rs.getTotalRowCount();i++) {
				SbRecordSetRow row = rs.getRow(i);
				String section = row.getString("title");
				
				// get template page for this section
				url = "http://localhost:8080/videos/video_group_template.jsp?subject=" + 
				           URLEncoder.encode(subject) + "&section=" + URLEncoder.encode(section);
				
				SbLogger.postMessage("Calling: " + url);
				html = SbUtilities.getResourceFromWebServer(url);
				
				
				// create section dir
				thisSectionFile = new File(_groupOutput,BelroRiaUtilities.makeGUID(section).toLowerCase());
				thisSectionFile.mkdirs();
				
				// write section index file
				File thisIndexFile = new File(thisSectionFile,"index.html");
				fileOut = new SbFile(thisIndexFile);
				fileOut.setFileContents(html);
				fileOut.writeFileOut();
			}
			
		} 
		catch(Exception ex) {
			// Each output method prints and rethrows, so in main a failure here stops the
			// remaining subjects.
			ex.printStackTrace();
			throw ex;
		}
	}

	private void outputSamples() throws Exception {
		try {
			_groupOutput.mkdirs();
			
			// get samples page
			String url = "http://localhost:8080/video_navigator?type=samples";
			String html = SbUtilities.getResourceFromWebServer(url);
			
			// Written to baseDir rather than the subject folder, so each subject's run rewrites
			// the same samples.html.
			File thisSampleFile = new File(baseDir,"samples.html");
			SbFile fileOut = new SbFile(thisSampleFile);
			fileOut.setFileContents(html);
			fileOut.writeFileOut();
			
		} 
		catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}	
	private void outputGroupFiles() throws Exception {
		try {
			_groupOutput.mkdirs();
			
			
			// Self-join pairing each level-2 section of the subject with every TW_TOC row whose
			// parent is that section, giving one output page per section and group.
			String sql = "select t.subject, t.title as sname, t2.title as gname "+
                         "from   TW_TOC t, TW_TOC t2 "+
                         "where t.subject = ? " +
                         " and t.level = 2 " +
                         " and t2.parent_id = t.id ";
			
			Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection();
			PreparedStatement ps = conn.prepareStatement(sql);
			ResultSet rs = null;
			try {
			ps.setString(1,subject);
			rs = ps.executeQuery();
			while(rs.next()) {
				String group = rs.getString(3);
				String section = rs.getString(2);
				
				// get set page for section and group
				String url = "http://localhost:8080/video_navigator?subject=" + 
				      URLEncoder.encode(subject) + "&section=" + URLEncoder.encode(section) +  
				      "&group=" + URLEncoder.encode(group);
				
				SbLogger.postMessage("Calling: " + url);
				String html = SbUtilities.getResourceFromWebServer(url);
				
				
				// create section dir
				File thisGroupFile = new File(_groupOutput,BelroRiaUtilities.makeGUID(section).toLowerCase());
				thisGroupFile.mkdirs();
				
				// write per group file inside section dir
				thisGroupFile = new File(thisGroupFile,BelroRiaUtilities.makeGUID(group).toLowerCase() + ".html");
				SbFile fileOut = new SbFile(thisGroupFile);
				fileOut.setFileContents(html);
				fileOut.writeFileOut();
				
				
			}
			} finally {
				// rs stays null if executeQuery fails, hence the check before closing it.
				if(rs != null) rs.close();
				ps.close();
			}
			
		} 
		catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Uses only baseDir, so it works on the no-argument instance; writes index.html and
	 * index-college.html at the top of the static directory.
	 */
	public void writeMainIndex() throws Exception {
		String url = "http://localhost:8080/videos/index.jsp";
		SbLogger.postMessage("Reading URL: " + url);
		
		String html = SbUtilities.getResourceFromWebServer(url);
		
		File thisSectionFile = new File(baseDir,"index.html");
		SbFile fileOut = new SbFile(thisSectionFile);
		fileOut.setFileContents(html);
		fileOut.writeFileOut();
		
		url = "http://localhost:8080/videos/index_college.jsp";
		html = SbUtilities.getResourceFromWebServer(url);
		thisSectionFile = new File(baseDir,"index-college.html");
		fileOut = new SbFile(thisSectionFile);
		fileOut.setFileContents(html);
		fileOut.writeFileOut();
		
	}
	
	public static void main(String[] args) {
		try {
			
			SbLogger.addLogListener(new SbLoggerListenerImplVerbose(null));
			
			SbLogger.postMessage("Writing static video output files");
			String sql = "select * from TW_TOC where level = 1";
			SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("", sql);
			
			// write main index
			VideoStaticWriter vStaticWriter = new VideoStaticWriter();
			vStaticWriter.writeMainIndex();
			// One writer per subject row; because the catch is outside the loop, an exception from
			// any subject ends the run, and the exit status is 0 either way.
			for(int i=0;i<rs.getTotalRowCount();i++) {
				String subject = rs.getRow(i).getString("subject");
				VideoStaticWriter vWriter = new VideoStaticWriter(subject);
				vWriter.writeStaticFiles();
			}
			SbLogger.postMessage("complete");
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
}

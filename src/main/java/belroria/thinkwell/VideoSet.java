/*
 * Represents one numbered set of videos under a table-of-contents entry and resolves its playable
 * part names from the database. Building an instance queries TW_VIDEOS joined to TW_TOC for the
 * set's online video numbers. It then rewrites that list by subject rules before storing it. The
 * static factory starts from a single video number, looks up that video's subject, parent entry,
 * set number and title, and passes them to the constructor, so the whole set is loaded from one
 * member.
 */
package belroria.thinkwell;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import sb.util.SbUtilities;

public class VideoSet {
	
	String subject;
	String title;
	int parentId;
	int setNumber;
	String runTime;
	/**
	 * Filled once, at construction; never null, and empty when the lookup found nothing or failed.
	 */
	String[] parts;

	public VideoSet(String subject, String title, int parentId, int setNumber, String runTime) {
		this.subject=subject;
		this.title=title;
		this.parentId=parentId;
		this.setNumber = setNumber;
		// _getParts reads subject, parentId and setNumber, so those must be assigned before this
		// line; the query does not use runTime.
		this.parts = _getParts();
		this.runTime = runTime;

	}

	public String getTitle() {
		return title;
	}
	
	public String getTitleEscaped() {
		return BelroRiaUtilities.getEscapedText(title);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleWithSubject() {		
		return title + " (" + subject + ")";
	}

	public int getSetNumber() {
		return setNumber;
	}

	public void setSetNumber(int setNumber) {
		this.setNumber = setNumber;
	}

	public String getRunTime() {
		return runTime;
	}

	public void setRunTime(String runTime) {
		this.runTime = runTime;
	}

	/**
	 * Joins parts with commas, e.g. {"101_1","102_2"} gives "101_1,102_2"; an empty set gives no
	 * text.
	 */
	public String getVideoParts() throws Exception {
		String s = "";
		for(int i=0;i<parts.length;i++) {
			if(i>0)
				s += ",";
			s += parts[i];
		}
		return s;
	}

	
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/**
	 * Uses the same lowercased makeGUID(subject) name that VideoStaticWriter gives the subject's
	 * output folder, with a .gif suffix.
	 */
	public String getVideoImage() {
		String imageName = BelroRiaUtilities.makeGUID(subject).toLowerCase();
		return imageName + ".gif";
	}
	 
	public String[] getParts() {
		return parts;
	}
	
	private String[] _getParts() {
		List<String> parts = new ArrayList<String>();
		PreparedStatement stmt=null;
		
		try {
			Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection();
			String sql = "select v.video_number from TW_VIDEOS v, TW_TOC t " +
					     "where v.online = 1 and t.id = v.parent_id and t.subject = ? " +
					     "and set_number = " + setNumber+ " and v.parent_id = " + parentId;
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, subject);
			ResultSet rs = stmt.executeQuery();
			int partCount=0;
			int vn=0;
			while(rs.next()) {
				vn=rs.getInt(1);
				parts.add(Integer.toString(rs.getInt(1)));
			}
			
			// An empty result throws here only to reach the catch below, which logs at info level
			// and returns what was collected, so the constructor still succeeds with an empty
			// array.
			if(parts.size() == 0) {
				throw new BelroRiaException("No videos found for video set: " + setNumber);
			}

			checkIfVideoNumbersNeedAgumenting(parts);
			
		} catch(Exception e) {
			LoggerFactory.getLogger(getClass()).info("Error getting parts", e);
		}
		finally {
			try { stmt.close(); } catch(Exception e) {}
		}
		return parts.toArray(new String[(parts.size())]);
	}

	/**
	 * A single part is left unchanged. With several parts, calculus parts get a 1-based suffix
	 * (101, 102 become 101_1, 102_2), and subjects starting with pre-algebra get _Ex plus the
	 * index (101_Ex1, 102_Ex2). Any other subject keeps only its first video number.
	 */
	private void checkIfVideoNumbersNeedAgumenting(List<String> parts) {
		if(parts.size() > 1) {
			if(subject.equalsIgnoreCase("calculus") || subject.toLowerCase().startsWith("pre-algebra")) {
				for(int i=0;i<parts.size();i++) {
					String p = parts.get(i);
					if(subject.toLowerCase().startsWith("pre-algebra")) {
						parts.set(i, p + "_Ex" + (i+1));
					}
					else if(subject.equalsIgnoreCase("calculus")) {
						parts.set(i,  p + "_" + (i+1));
					}						
				}
			}
			else {
				// pick first only
				String p = parts.get(0);
				parts.clear();
				parts.add(p);
			}
		}
	}

	public static VideoSet createVideoSetFrom(String videoNumber) throws Exception {

		int vNumber = SbUtilities.getInt(videoNumber);
		if (vNumber == 0) {
			throw new BelroRiaException("Could not create VideoSet for zero video number");
		}
		
		Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection();
		
		PreparedStatement ps = null;
		try {
			String sqlGetSubject =  
					"SELECT  t.subject,v.parent_id, v.set_number,v.title " +
					" FROM   TW_VIDEOS v, TW_TOC t, CATEGORIES c " +
					" WHERE (v.video_number = ?) " +
					" AND   t.id = v.parent_id "+
					" AND   c.category = t.hm_subject";
			
			ps = conn.prepareStatement(sqlGetSubject);
			ps.setString(1, videoNumber);
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is used, and the run time is left empty because this
			// query does not select it.
			if(rs.next()) {
				String subject = rs.getString(1);
				int parentId = rs.getInt(2);
				int setNumber = rs.getInt(3);
				String title = rs.getString(4);
				return new VideoSet(subject,title,parentId, setNumber,"");
			}
			
			throw new BelroRiaException("Could not find subject for: " + videoNumber);

		}
		finally {
			try { ps.close(); } catch(Exception e) {}
		}
	}
}

/*
 * Runs one SQL query that pairs each video with the titles of three levels of table-of-contents
 * ancestors, and turns each row into a Url. Each Url holds a cleaned path and a Video with the
 * video's number, its title and a fixed thumbnail. getSitemapUrls owns the pooled connection,
 * statement and result set and hands row conversion to fillList. If anything fails it logs the
 * error and returns null instead of a list.
 */
package belroria.sitemap;

import belroria.sitemap.xdto.Url;
import belroria.sitemap.xdto.Video;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoSitemapDao {
	
	private static final Logger logger = LoggerFactory.getLogger(VideoSitemapDao.class);
	
	/**
	 * Every Video gets this same thumbnail path, whatever its row holds.
	 */
	private String videoThumbnail="/images/videos/presenter-thumb.gif";
	
	/**
	 * The location joins the lowercased titles with '/' and turns spaces and hyphens into '='; for
	 * example "Math Basics", "Intro", "Add-ing" gives "math=basics/intro/add=ing". Distinct drops
	 * repeated rows.
	 */
	private static final String VIDEO_SITEMAP_QUERY = 
		"select distinct replace(replace(concat_ws('/', lower(twt1.title), lower(twt2.title), lower(twv.title)), ' ', '=')," +
	                     " '-', '=') as location, twv.title, twv.video_number " + 
		"from TW_VIDEOS twv, TW_TOC twt3, TW_TOC twt2, TW_TOC twt1 " + 
		   "where twv.parent_id  = twt3.id " + 
		"  and twt3.parent_id = twt2.id " + 
		"  and twt2.parent_id = twt1.id";
		
	/** Return the List of Sitemap Urls
	 * 
	 * @return List
	 */
	public List<Url> getSitemapUrls() {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs=null;	
		List<Url> l = null;
		try {
			conn = HMConnectionPool.getConnection();
			stmt = conn.prepareStatement(VIDEO_SITEMAP_QUERY);
			rs = stmt.executeQuery();
			l = fillList(rs);
		}
		catch (Exception e) {
			logger.error("*** Exception *** ", e);
		} finally {
            SqlUtilities.releaseResources(rs, stmt, conn);
		}
		// l is assigned only after fillList finishes, so any exception, including a null column
		// inside fillList, leaves this null.
		return l;
	}
		
	/** Fill the list of Url data 
	 * 
	 * @param rs
	 * @return
	 * @throws Exception
	 */
	private List<Url> fillList(ResultSet rs) throws Exception {
		// 2000 is only an initial capacity; the list still grows past it.
		List<Url> l = new ArrayList<Url>(2000);
		while (rs.next()) {
			// create row data
			Video v = new Video();
			v.setNumber(rs.getInt(3));
			// Removes <b>, <i>, </b> and </i> tags from the title in column 2.
			String title = rs.getString(2).replaceAll("<[bi]>", "").replaceAll("</[bi]>", "");
			// XML has no named ouml or ocirc entities, so they become numeric references, and a
			// bare "& " is escaped.
			title = title.replaceAll("& ", "&amp; ").replaceAll("&ouml;", "&#246;").replaceAll("&ocirc;","&#244;");
			v.setTitle(title);
			v.setThumbnail(videoThumbnail);
			Url u = new Url();
			
			// Entities must become 'o' before the character filter, or "&ouml;" would leave
			// "ouml".
			String location = rs.getString(1).replaceAll("<[bi]>", "").replaceAll("</[bi]>", "").replaceAll("&ouml;", "o");
			// Only lowercase letters, digits, '/' and '=' survive, then '=' runs become hyphens;
			// "a & b" arrives as "a=&=b", loses '&' to give "a==b", and ends as "a-b".
			location = location.replaceAll("&ocirc;", "o").replaceAll("[^a-z0-9/=]","").replaceAll("==|=","-");
			u.setLoc(location);
			u.setVideo(v);
			
			l.add(u);
		}
		return l;
	}
	
	/**
	 * Test method for this class.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		VideoSitemapDao vd = new VideoSitemapDao();
		try {
			List<Url> l = vd.getSitemapUrls();
			System.out.println("Retrieved " + l.size() + "Urls");
			
			for (Url url: l) {
				System.out.println("Url.loc, video-num: " + url.getLoc() + ", " + url.getVideo().getNumber());
			}
		}
		catch (Exception e) {
			System.err.println("Exception: " + e.getMessage());
		}
	}
}

/*
 * Holds the VideoSet entries shown together as one video group. The three-argument constructor
 * loads, at construction, the online videos under one group header of a section through TW_TOC and
 * TW_VIDEOS. The one-argument constructor makes an empty group marked as search results, which
 * callers fill with addVideoSet. createGroupsFor builds one loaded group for each child header of
 * a section.
 */
package belroria.thinkwell;

import belroria.BelroRiaProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class VideoGroup {
    String groupTitle;
    String sectionTitle;
    String subject;
    /**
     * True for groups made with the one-argument constructor, or when set through
     * setSearchResults.
     */
    boolean isSearchResults;
    
    public VideoGroup(String subject) {
        this.subject = subject;
        isSearchResults = true;
    }
    
    
    
    /**
     * Although declared after the first constructor, this initializer runs before every
     * constructor body, so setVideoSets can add to the list.
     */
    List<VideoSet> videoSets = new ArrayList<VideoSet>();

    public VideoGroup(String subject, String parent, String title) throws Exception {
        this.subject = subject;
        this.sectionTitle = parent;
        this.groupTitle = title;
        // Queries the database immediately and throws if the group has no online videos.
        setVideoSets();
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    private VideoGroup setVideoSets() throws Exception {
        VideoGroup vGroup = null;
        Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection()
                .getConnection();

        PreparedStatement ps = null;
        try {
            // Finds section row c by subject and title, its child g with the group title, and the
            // online videos whose parent is g, in vkey order.
            String sql = " select distinct v.title, v.set_number,v.video_number, v.parent_id " + 
            		" from   TW_TOC c, TW_TOC g, TW_VIDEOS v " + 
            		" where  c.subject = ? " + 
            		" and    v.online = 1 " +
            		" and    c.title = ? " + 
            		" and    g.parent_id = c.id " + 
            		" and    g.title = ? " + 
            		" and    v.parent_id = g.id " +
            		" ORDER BY v.vkey";
            ps = conn.prepareStatement(sql);
            ps.setString(1, subject);
            ps.setString(2, sectionTitle);
            ps.setString(3, groupTitle);
            
            ResultSet rs = ps.executeQuery();
            // An empty result throws rather than producing an empty group.
            if(!rs.next())
                throw new Exception("No data found");
            
                    
            do {
                // Column 4 is parent_id and column 2 is set_number; video_number is not passed and
                // the run time is left blank.
                addVideoSet(subject, rs.getString(1),rs.getInt(4), rs.getInt(2), "");
            } while (rs.next());
        } catch (Exception x) {
            x.printStackTrace();
            throw x;
        } finally {
            if (ps != null)
                ps.close();
        }
        return vGroup;
    }

    public void setGroupTitle(String title) {
        this.groupTitle = title;
    }

    public List<VideoSet> getVideoSets() {
        return this.videoSets;
    }

    public void setVideoSets(List<VideoSet> videoSets) {
        this.videoSets = videoSets;
    }

    public void addVideoSet(String subject,String title, int parentId, int setNumber, String runTime) {
        this.videoSets.add(new VideoSet(subject, title,parentId, setNumber, runTime));
    }

    public String getTotalRunTime() {
        return "9999:333";
    }

    public String getSectionTitle() {
        return sectionTitle;
    }
    
    /**
     * Sets the section title, the same field getSectionTitle returns.
     */
    public void setParentTitle(String title) {
        this.sectionTitle = title;
    }


    /** Create a list of VideoGroups for a subject/Chapter
     * 
     * @param subjectSetKey
     * @param sectionTitle
     * @return list of video groups
     * @throws Exception
     */
    public static List<VideoGroup> createGroupsFor(String subjectSetKey, String sectionTitle) throws Exception {
        List<VideoGroup> vg = new ArrayList<VideoGroup>();
        
        String sql = "select g.title " + 
                " from   TW_TOC t, TW_TOC g " + 
                " where  t.subject = ? " +
                " and    t.title = ? " + 
                " and    g.parent_id = t.id " +
                " order by g.id";
        
        Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection()
                .getConnection();
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, subjectSetKey);
            ps.setString(2, sectionTitle);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                VideoGroup v = new VideoGroup(subjectSetKey, sectionTitle, rs.getString(1));
                vg.add(v);
            }
            
            return vg;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    public boolean isSearchResults() {
        return isSearchResults;
    }

    public void setSearchResults(boolean isSearchResults) {
        this.isSearchResults = isSearchResults;
    }

}

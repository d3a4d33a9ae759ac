/*
 * Looks up a video by its number in the TW_VIDEOS and TW_TOC tables, wraps the first matching row
 * in a VideoGroup holding one set, and returns that set's parts as a comma-separated string. The
 * group is also stored in the videoGroup field, which the joining loop then reads.
 */
package belroria.keyword;

import belroria.BelroRiaProperties;
import belroria.thinkwell.VideoGroup;
import belroria.thinkwell.VideoSet;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;
import sb.util.SbUtilities;

public class ResourceVideo extends Resource {
    VideoGroup videoGroup;
    
    public ResourceVideo() {
        super();
    }
    
    public void setKey(String key) {
        super.setKey(key);
    }

    /**
     * Any failure, including no matching row, is logged and yields an empty string instead of an
     * exception.
     */
    public String getResourceData() {
        try {
            VideoGroup videoGroup = new VideoGroup("Search Results");
            videoGroup.setGroupTitle("Video matching search");
            videoGroup.setParentTitle(videoGroup.getGroupTitle());
            
            // escape quotes so the key cannot break out of the SQL literal
            String safeKey = key == null ? null : key.replace("'", "''");
            String sql = "select p.subject, v.*  from  TW_VIDEOS v, TW_TOC p  where p.id = v.parent_id  and video_number = '"+safeKey+"'";
            SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("",sql);
            
            if (rs.getTotalRowCount() == 0)
                throw new Exception("No such video");
            
            // Only the first row is used when several rows share the video number.
            SbRecordSetRow row = rs.getRow(0);
            int parentId = SbUtilities.getInt(row.getColumnValue("parent_id"));
            int setNumber = SbUtilities.getInt(row.getColumnValue("set_number"));
            videoGroup.addVideoSet(row.getString("subject"), row.getString("title"), parentId, setNumber,row.getString("runtime"));
                        
            this.videoGroup = videoGroup;
          
        } catch (Exception e) {
            SbLogger.postMessage(e);
            return "";
        }
        String videoParts = "";
        // The local videoGroup exists only inside the try block, so this reads the field assigned
        // there; parts [a, b, c] become "a,b,c".
        for (String p: videoGroup.getVideoSets().get(0).getParts()) {
            if (videoParts.length() > 0)
                videoParts += ",";
            videoParts += p;
        }
        return videoParts;
    }

}

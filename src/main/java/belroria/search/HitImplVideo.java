/*
 * Search hit for videos that rebuilds the numbers and labels the video index stores as text. The
 * document constructor parses the numbers with SbUtilities.getInt. The no-argument constructor
 * leaves every field at its default, for callers that fill it through the setters.
 */
package belroria.search;

import org.apache.lucene.document.Document;

import sb.util.SbUtilities;

public class HitImplVideo extends HitImplBase {
    public static final String VIDEO_PAGE_LINK = "/video_navigator?type=view&video=";
    private String subject;
    private String groupTitle;
    private String runTime;
    private String pageLink;
    private int setNumber;
    private int videoNumber;
    private int parentId;

    public HitImplVideo(Document doc) {
        super(doc);
        this.groupTitle = doc.get("group_title");
        this.runTime = doc.get("runtime");
        // The set number comes from the document's name field, not from a field of its own.
        this.setNumber = SbUtilities.getInt(doc.get("name"));
        this.videoNumber = SbUtilities.getInt(doc.get("video_number"));
        this.subject = doc.get("subject");
        this.parentId = SbUtilities.getInt(doc.get("parent_id"));
    }

    public HitImplVideo() {
        super();
    }

    public String getSubject() {
        return subject;
    }

    public int getVideoNumber() {
        return videoNumber;
    }

    public void setVideoNumber(int videoNumber) {
        this.videoNumber = videoNumber;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getRunTime() {
        return runTime;
    }

    public void setRunTime(String runTime) {
        this.runTime = runTime;
    }

    public int getSetNumber() {
        return setNumber;
    }

    public void setSetNumber(int setNumber) {
        this.setNumber = setNumber;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public String getPageLink() {
        // For example, video number 42 gives "/video_navigator?type=view&video=42"; only the video
        // number enters the link.
        return VIDEO_PAGE_LINK + String.valueOf(videoNumber);
    }
    
	public String getUrlForEmbeddingInCollaboration() { 
		// The collaboration link carries the video number alone as its link value and the title as
		// its label.
		return "$$LINK {type:'video',link:'" + this.videoNumber + "',label:'" + this.title + "'}$$";
	}
}

package belroria.inmh.link;

/**
 * One linked-item of a help-reference-link: the key of the resource (a video number, an activity
 * name, a workbook problem id, ...) and an optional title; with no title one is looked up by type.
 */
public class LinkedItem {
    String key;
    String title;

    public LinkedItem() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String toString() {
        return "key: " + key + ", title: " + title;
    }
}

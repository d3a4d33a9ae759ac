package belroria.keyword;

import java.util.ArrayList;
import java.util.List;

/**
 * A review resource (a video, a review page, ...) with the keyword sets that match solutions to
 * it. The key locates the resource (RESOURCE_KEYWORDS.resource_path).
 */
public class Resource {
    int id;
    String key;
    String title;
    String type;
    List<ResourceKeyWordSet> keyWordSets = new ArrayList<ResourceKeyWordSet>();

    public Resource() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void addKeyWordSet(ResourceKeyWordSet keyWordSet) {
        keyWordSets.add(keyWordSet);
    }

    public List<ResourceKeyWordSet> getKeyWordSets() {
        return keyWordSets;
    }

    /** the data a page needs to show the resource: its key unless a subclass knows more */
    public String getResourceData() {
        return key;
    }

    public String toString() {
        return type + ": " + title + " (" + key + ")";
    }
}

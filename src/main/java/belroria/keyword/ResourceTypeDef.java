/*
 * Describes a kind of resource by a type key, a display label and a default resource path, and
 * keeps a shared list of the known kinds.
 */
package belroria.keyword;

import java.util.ArrayList;
import java.util.List;

public class ResourceTypeDef {
    
    /**
     * Filled once, when the class loads, with the video and review definitions; the list is public
     * and mutable, so any caller can change it.
     */
    public static List<ResourceTypeDef> RESOURCE_TYPES = new ArrayList<ResourceTypeDef>();
    
    static {
        RESOURCE_TYPES.add(new ResourceTypeDef("video", "Videos", "/help/videos"));
        RESOURCE_TYPES.add(new ResourceTypeDef("review", "Review Exercies", "/"));
    }
    
    String type;
    String label;
    String defaultResource;
    
    public ResourceTypeDef(String type, String label, String defaultResource) {
        super();
        this.type = type;
        this.label = label;
        this.defaultResource = defaultResource;
    }
    public String getDefaultResource() {
        return defaultResource;
    }
    public void setDefaultResource(String defaultResource) {
        this.defaultResource = defaultResource;
    }
    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
}

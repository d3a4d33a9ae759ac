/*
 * Maps a resource type string to a new resource object: "video" and "review" are accepted, matched
 * case-sensitively, and any other value throws.
 */
package belroria.keyword;

/** A factory for creating resources
 */
public class ResourceFactory {
    public static Resource createResourceOfType(String type) throws Exception {
        if(type.equals("video")) {
            return new ResourceVideo();
        }
        else if(type.equals("review")) {
            return new ResourceReview();
        }
        else {
            throw new Exception("Unknown resource type: " + type);
        }
    }
}

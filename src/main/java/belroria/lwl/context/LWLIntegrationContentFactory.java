/*
 * Maps a context type name to the matching LWLContext subclass, passing the type and URL through
 * unchanged.
 */
package belroria.lwl.context;

/** Factory for returning a LWLContext appropriate for the student context.
 * 
 *
 */

public class LWLIntegrationContentFactory {

	private LWLIntegrationContentFactory() { /* No init */ }
	
    public static LWLContext createFrom(String type,String url) throws Exception {
    	
        // Calling equals on the literal lets a null type fall through to the default branch
        // without throwing.
        if("solution".equals(type)) {
            return new LWLContextSolution(type,url);
        }
        else if("video".equals(type)) {
            return new LWLContextVideo(type,url);
        }
        else if("review".equals(type)) {
            return new LWLContextReview(type,url);
        }
        else if("bookindex".equals(type)) {
            return new LWLContextBookindex(type,url);
        }
        else {
            // Unknown types get a base context with empty type and URL, whose direction is empty.
            return new LWLContext("","");
        }
    }
}

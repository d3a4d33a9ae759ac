package belroria.lwl.context;

/** Review Context for a student that is integrated via URL into LWL.
 *
 */
public class LWLContextReview extends LWLContext {
   
    
    /**
     * Review pages get no direction text, the same as the base context.
     */
    @Override
    public String getDirection() {
        return "";
    }
    
    
    public LWLContextReview(String type,String url) {
        super(type,url);
    }
}

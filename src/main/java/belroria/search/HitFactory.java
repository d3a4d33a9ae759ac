/*
 * Turns a stored Lucene document back into a search hit. The document's "type" field selects a
 * class from a fixed table, and that class's public constructor taking a Document is called by
 * reflection. For example, a document of type "video" yields a HitImplVideo.
 */
package belroria.search;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.apache.lucene.document.Document;
import org.slf4j.LoggerFactory;

public class HitFactory {

    private static final HashMap<String, Class> HIT_MAP = new HashMap<String, Class>(10);
    static {
        // type , class name
        HIT_MAP.put("video", belroria.search.HitImplVideo.class);
        HIT_MAP.put("inmh", belroria.search.HitImplInmh.class);
        HIT_MAP.put("solution", belroria.search.HitImplSolution.class);
        HIT_MAP.put("book", belroria.search.HitImplBook.class);
        HIT_MAP.put("pages", belroria.search.HitImplPages.class);
        HIT_MAP.put("activities", belroria.search.HitImplActivity.class);
    }
    
    public static Hit getHit(Document doc) throws Exception {
        String type = doc.get("type");
        Class c = HIT_MAP.get(type);
        Hit hit = null;
        // An unknown or missing type is thrown to the caller, while construction failures below
        // are only logged.
        if(c==null) {
        	throw new ClassNotFoundException("Of type: " + type );
        }
        try {
        	
        	Class[] intArgsClass = new Class[] {Document.class};
        	Constructor intArgsConstructor = c.getConstructor(intArgsClass);
        	Object[] intArgs = new Object[] {doc};
        	
            hit = (belroria.search.Hit)createObject(intArgsConstructor, intArgs);
        	
        } catch (Exception e) {
        	// After this log, getHit returns null, so callers must allow for a null hit.
        	LoggerFactory.getLogger(HitFactory.class).info("Error occurred creating HIT",e);
        }
        return hit;
    }

    public static Object createObject(Constructor constructor, 
    								 Object[] arguments) throws Exception
    {
    	return constructor.newInstance(arguments);
    }

}

/*
 * Builds a MessageContextLocation, or a book or solution subclass, from a "type-id:number" string.
 * Turns any location into JSON with JSONMapper, wrapping mapping errors in BelroRiaException.
 */
package belroria.collab;

import com.sdicons.json.mapper.JSONMapper;
import com.sdicons.json.mapper.MapperException;

import belroria.BelroRiaException;

public class MessageContextLocationFactory {
   
    public static MessageContextLocation createLocation(String location) {
        // A null location becomes an empty array, which leads to the fallback base object below.
        String parts[] = (location!=null) ? location.split("-") : new String[0];
        
        int intVal=0;
        String strVal=null;
        String type="";
        
        // Only exactly two dash-separated parts are parsed, for example "book-ALG1:12" gives type
        // "book", strVal "ALG1" and intVal 12. Any other count leaves strVal null, intVal 0 and
        // type "", so the base class is returned.
        if(parts.length==2) {
            type = parts[0];
            String idParts[] = parts[1].split(":");
            // A missing ":number" gives -1, as in "solution-abc" -> ("abc", -1); a non-numeric
            // number makes Integer.parseInt throw NumberFormatException.
            intVal=idParts.length>1 ? Integer.parseInt(idParts[1]) : -1;
            strVal = idParts[0];
        }
        
        if(type.equals("solution")) {
            return new MessageContextLocationImplSolution(strVal,intVal);
        }  else if(type.equals("book")) {
            return new MessageContextLocationImplBook(strVal,intVal);
        }
        
        return new MessageContextLocation(strVal,intVal);
    }
    
    
    public static String getJson(MessageContextLocation locContext) throws BelroRiaException {
        try {
            String json = JSONMapper.toJSON(locContext).render(false);
            return json;
        } catch (MapperException me) {
            throw new BelroRiaException(me, "Error getting JSON response for CollabSession");
        }
    }
}

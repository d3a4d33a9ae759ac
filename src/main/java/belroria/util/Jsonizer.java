/*
 * Converts any object to a compact JSON string with the sdicons mapper, wrapping a mapping failure
 * in a BelroRiaException that names the class of the object.
 */
package belroria.util;

import com.sdicons.json.mapper.JSONMapper;
import com.sdicons.json.mapper.MapperException;

import belroria.BelroRiaException;

/** Utility to convert Objects to Json using
 *  sdicons libraries
 *
 */

public class Jsonizer {

    public static String toJson(final Object data) throws BelroRiaException {
        try {
            String json = JSONMapper.toJSON(data).render(false);
            return json;
        } catch (MapperException me) {
            throw new BelroRiaException(me, "Error getting JSON response for class: " + data.getClass().getName());
        }       
    }

}

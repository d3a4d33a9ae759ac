/* Stand-in for EchoPointNG (served by no registry): the parameters of a request raised into the application from outside. */
package echopointng.externalevent;

import java.util.EventObject;
import java.util.Map;

public class ExternalEvent extends EventObject {

    private final Map parameterMap;

    /**
     * @param parameterMap the request parameters, names to String[] values as the servlet API gives them
     */
    public ExternalEvent(Object source, Map parameterMap) {
        super(source);
        this.parameterMap = parameterMap;
    }

    public Map getParameterMap() {
        return parameterMap;
    }

    /** The first value of the named parameter, or null. */
    public String getParameter(String name) {
        Object value = parameterMap.get(name);
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            return values.length == 0 ? null : values[0];
        }
        return value == null ? null : value.toString();
    }
}

/*
 * Location whose getType() always returns "solution", whatever type field was set.
 */
package belroria.collab;

public class MessageContextLocationImplSolution extends MessageContextLocation {

    public MessageContextLocationImplSolution(String guid, int step) {
        super(guid,step);
    }
    
    public String getType() {
        return "solution";
    }      
}

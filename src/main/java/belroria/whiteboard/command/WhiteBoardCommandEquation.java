/*
 * Equation command that adds no behaviour beyond the default implementation it extends.
 */
package belroria.whiteboard.command;

public class WhiteBoardCommandEquation extends WhiteBoardCommandImplDefault {
	
	
    public WhiteBoardCommandEquation(String type, String pathToResource) {
        super(type, pathToResource);
    }
}

/*
 * Maps a type string to one of three concrete commands and passes the data through unchanged, so
 * each command's type always equals its matching constant.
 */
package belroria.whiteboard.command;

public class WhiteBoardCommandFactory {
	public static final String TYPE_EQUATION = "equation";
	public static final String TYPE_RESOURCE = "resource";
	public static final String TYPE_LINE = "line";
	
    public static WhiteBoardCommand createCommand(String type, String data) throws Exception  {
        // Matching is exact and case-sensitive, and a null type throws NullPointerException here
        // rather than the checked Exception below.
        if (type.equals(TYPE_EQUATION)) {
            return new WhiteBoardCommandEquation(TYPE_EQUATION, data);
        } else if (type.equals(TYPE_RESOURCE)) {
            return new WhiteBoardCommandResource(TYPE_RESOURCE, data);
        } else if (type.equals(TYPE_LINE)) {
            return new WhiteBoardCommandLine(TYPE_LINE, data);
        } else {
            // Any other string, such as "Line", ends here.
            throw new Exception("Unknown equation type: " + type);
        }
    }
}

package belroria.whiteboard.command;

/**
 * A line drawn on the whiteboard; the data holds its points.
 */
public class WhiteBoardCommandLine extends WhiteBoardCommandImplDefault {
	public WhiteBoardCommandLine(String type, String data) {
		super(type, data);
	}
}

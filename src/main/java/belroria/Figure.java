/*
 * Wraps the path to one figure, fixed at construction and read through getPath.
 */
package belroria;

public class Figure {
	String _sPath;
	
	public Figure(String sPathToFigure) {
		_sPath = sPathToFigure;
	}
	
	public String getPath() { return _sPath; }

}

/*
 * Wraps the path to one equation, fixed at construction and read through getPath.
 */
package belroria;

public class Equation {
	String _sPath;
	
	public Equation(String sPathToEquation) {
		_sPath = sPathToEquation;
	}
	
	public String getPath() { return _sPath; }

}

package belroria;

import belroria.solution.Solution;

import java.util.ArrayList;
import java.util.List;

/** Base class of all types of step objects.
 * 
 *  Note: in the case of <code>Quesion</code> 
 *  in is a step as far as the tutor is concerned.
 * 
 */
public class StepUnit {

	/** Role of the unit is a hint. */
	public static final int ROLE_HINT = 1;
	/** Role of the unit is a step. */
	public static final int ROLE_STEP = 2;
	
	/** The text of this step. */
	String _sText;

	/** The figures this step has. */
	List _listFigures = new ArrayList();

	/** The solution this step is a part of. */
	Solution _solution;	// pointer to the parent
	
	/** Any hints that need to be rendered. */
	String _hint;

	/** The sequence number of this StepUnit */
	int _stepUnitNumber;	
	
	/** The function of this StepUnit (hint/step) */
	int _role;
	
	/** The real number of this StepUnit, when it's a proper Step */
	int _realStepNum;
	
	public StepUnit(Solution parentSolution, String sText) {
		_solution = parentSolution;
		_sText = sText;
		
		// Stored 1-based; getStepUnitNumber() returns it 0-based
		_stepUnitNumber = parentSolution.getStepUnitCount()+1;
	}

	/**
	 * Converts the stored 1-based value. With 4 units already in the solution, 5 is stored and 4
	 * is returned.
	 */
	public int getStepUnitNumber() { return _stepUnitNumber-1; }
	
	public void addFigure(Figure figure) { _listFigures.add(figure); }

	public String getType() { return "stepunit"; }
	
	public String getHTML() { return getText(); }

	/** Return the figure path of the first and only figure for this unit. */
	public String getFigure() { 
		// Only the first figure is used. Returns an empty string when there is none.
		if (_listFigures.size() > 0) {
			return ((Figure)_listFigures.get(0)).getPath(); 
		}
		return "";
	}
	
	public Figure[] getFigures() {
		// Returns a new array in insertion order.
		Figure[] figures = new Figure[_listFigures.size()];
		return (Figure[]) _listFigures.toArray(figures);
	}
	
	public String getText() { return _sText; }

	public String getEscapedText() {
		return BelroRiaUtilities.getEscapedText(getText());
	}
	
	public String getHint() { return _hint; }
	public void setHint(String hint) { _hint = hint; }
	
	public String getEscapedHTML() {
		return BelroRiaUtilities.getEscapedText(getHTML());
	}

	@Override
	public String toString()   { return "StepUnit: " + getClass().getName() + ", text: " + getText(); }
	
	public Solution getSolution() { return _solution; }

	/** registers HTML element if needed */
	public String registerHTMLElement(String sElement) {
		return _solution.getSolutionResources().addStringResource(sElement);
	}
	
	public String getJSType() { return "JSObjectNotSpecified"; }
	
	/** Returns the function of this step unit.
	 * 
	 * @return The functin.
	 */
	public int getRole() { return _role; }
	
	/**
	 * Any role other than ROLE_HINT, including the unset default 0, is reported as "step".
	 */
	public String getRoleName() { return _role == ROLE_HINT ? "hint" : "step"; }
	
	/** Sets the function of this step unit.
	 * 
	 * @param role
	 */
	public void setRole(int role) { _role = role; }
	
	public int getRealStepNum() { return _realStepNum; }
	public void setRealStepNum(int real) {_realStepNum = real; }
	
}

/*
 * Named list of ProblemID entries kept in insertion order, with duplicates allowed. A null or
 * empty name becomes "Problems".
 */
package belroria;

import java.util.ArrayList;
import java.util.List;

/**
 * Named set that contains a list of ProblemID's
 */

public class BelroRiaProblemSet {

	String _sSetName;
	List<ProblemID> _listProblems = new ArrayList<ProblemID>();

	public BelroRiaProblemSet(String sProblemSetName) {
		_sSetName = sProblemSetName;
		if (_sSetName == null || _sSetName.length() == 0)
			_sSetName = "Problems";
	}

	public String getProblemSetName() {
		return _sSetName;
	}

	public int size() {
		return _listProblems.size();
	}

	public void addProblem(ProblemID problem) {
		_listProblems.add(problem);
	}

	public ProblemID[] getProblems() {
		// Returns a new array on each call, so changing the array does not change the set.
		return (_listProblems.toArray(new ProblemID[_listProblems.size()]));
	}

}

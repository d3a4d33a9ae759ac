/*
 * Package-private ProblemSet with no added state, given to each BookCustom problem.
 */
package belroria.inmh;

import belroria.generic.ProblemSet;

class CustomProblemSet extends ProblemSet {
	public CustomProblemSet() 
	{		
	} 

}

/*
 * A Book built from a list of problem IDs. getProblems loads each solution by GUID through
 * SolutionManager and makes a Problem from its statement and figure, each with a new
 * CustomProblemSet. Failed loads are printed and skipped, so the array can be shorter than the
 * list.
 */
package belroria.inmh;

import belroria.ProblemID;
import belroria.SolutionManager;
import belroria.generic.Book;
import belroria.generic.Problem;
import belroria.generic.ProblemSet;
import belroria.solution.Solution;

import java.util.ArrayList;
import java.util.List;

public class BookCustom extends Book {
	
	List<ProblemID> inmhList;
	
	public BookCustom(List<ProblemID> list) {
		this.inmhList = list;
	}

	@Override
	public Problem[] getProblems() {
		List<Problem> probs = new ArrayList<Problem>();
		
	
			for(ProblemID p: inmhList) {
				ProblemSet ps = new CustomProblemSet();
	
				try {
	
					Solution sol = SolutionManager.getSolution(p.getGUID());		
	
					probs.add( new Problem(ps, p, sol.getStatement(), sol.getStatementFigure()));
	
				} catch (Exception e) {
					e.printStackTrace();
				}						
			}


		return probs.toArray(new Problem[probs.size()]);
	}

}

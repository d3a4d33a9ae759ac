/*
 * Loads one problem set of a section from the SOLUTIONS table, turning each row's problem index
 * into a ProblemID and fetching its statement and figure through SolutionManager. After loading,
 * each problem is linked to the GUIDs of the problems before and after it, which Book uses to step
 * through problems. The caller's connection is used and left open.
 */
package belroria.generic;

import belroria.BelroRiaException;
import belroria.ProblemID;
import belroria.SolutionManager;
import belroria.solution.Solution;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import sb.logger.SbLogger;

public class ProblemSet {

    Section section;
    String problemset;

    List solutions = new ArrayList();

    public ProblemSet() {
    }

    public ProblemSet(Section section, String problemset, Connection conn) throws BelroRiaException {
        try {
            SbLogger.postMessage("Loading problem set: " + section.toString());
            this.section = section;

            this.problemset = problemset;

            // Chapter and section numbers are matched as text; the cast sorts numerically first,
            // so 2 comes before 10, and the plain PROBLEMNUMBER breaks ties.
            String sql = "select PROBLEMINDEX, PROBLEMNUMBER from SOLUTIONS " + "where BOOKTITLE = ? "
                    + "and CHAPTERTITLE = ? " + "and SECTIONTITLE = ? " + "and PROBLEMSET = ? "
                    + "order by cast(PROBLEMNUMBER as UNSIGNED), PROBLEMNUMBER";
                        
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, section.getChapter().getBook().getTextCode());
            ps.setString(2, Integer.toString(section.getChapter().getChapterNumber()));
            ps.setString(3, Integer.toString(section.getSectionNumber()));
            ps.setString(4, problemset);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ProblemID pid = new ProblemID(rs.getString(1));

                Solution solution = SolutionManager.getSolution(pid.getGUID());

                String problemStatement = solution.getStatement();

                // Problems without a statement are left out entirely, so they never appear in the
                // prev/next chain.
                if (problemStatement == null) {
                    SbLogger.postMessage("problemStatement cannot be null for a GT problem.  Solution '"
                            + pid.getGUID() + "' skipped", "generic_textbook");
                    continue;
                }

                String problemFigure = solution.getStatementFigure();
                Problem problem = new Problem(this, pid, problemStatement, problemFigure);

                solutions.add(problem);
            }
            if (solutions.size() == 0) {
                SbLogger.postMessage("No solutions found: " + ps.toString(), "warning");
            }
            
            // With problems A, B and C, A gets prev "" and next B, B gets A and C, and C gets B
            // and "". prev starts empty and is replaced only from the second problem on.
            String next = "";
            String prev = "";
            int t =solutions.size();
            for(int i=0;i<t;i++) {
                ((Problem)solutions.get(i)).getProblemID().getGUID();
                if(i>0) {
                    prev = ((Problem)solutions.get(i-1)).getProblemID().getGUID();
                }
                if(i<t-1) {
                    next = ((Problem)solutions.get(i+1)).getProblemID().getGUID();
                } else {
                    next = "";
                }
                ((Problem)solutions.get(i)).setPrevNextGUID(prev,next);
            }

        } catch (Exception e) {
            // Any failure, including one from SolutionManager, is rethrown with the set's name.
            throw new BelroRiaException(e, "Error creating problemset '" + problemset + "'");
        }
    }

    public String toString() {
        return getTitle();
    }

    public Section getSection() {
        return this.section;
    }

    public String getTitle() {
        return this.problemset;
    }

    /**
     * Builds a new array on each call; an empty set gives a zero-length array.
     */
    public Problem[] getSolutions() {
        return (Problem[]) solutions.toArray(new Problem[solutions.size()]);
    }
}

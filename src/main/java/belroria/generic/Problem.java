/*
 * Holds one problem of a problem set: its ProblemID, its raw statement HTML, its figure file name,
 * and the GUIDs of its neighbours in the set. Paths for the statement's images and for the figure
 * are built from a base URI, the ProblemID's solution path and the GUID. The no-argument forms
 * take that base from BelroRiaProperties.
 */
package belroria.generic;

import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;
import belroria.ProblemID;
import belroria.util.HtmlCleanser;

public class Problem {

    ProblemSet problemset;
    ProblemID problemId;
    String problemStatement;
    String problemFigure;
    /**
     * Set by ProblemSet after loading; an empty string marks the first or last problem of the set,
     * and null means the links were never set.
     */
    private String nextGUID;
    private String prevGUID;

    public Problem(ProblemSet problemset, ProblemID problemId, String problemStatement, String problemFigure) {
        this.problemset = problemset;
        this.problemId = problemId;
        this.problemStatement = problemStatement;
        this.problemFigure = problemFigure;
    }

    public String toString() {
        return getProblemNumber();
    }

    /** Return URL of problem (pid=)
     * 
     * @return
     */
    public String getProblemURL() {
        // Points the tutor page at this problem by its GUID alone.
        String url = "/tutor/?pid=" + problemId.getGUID();
        return url;
    }

    public String getProblemStatement() {
        return getProblemStatement(BelroRiaProperties.getInstance().getSoulutionImageURI());
    }

    public String getProblemStatementCleansed() {
        String s = getProblemStatement(BelroRiaProperties.getInstance().getSoulutionImageURI());
        return HtmlCleanser.getInstance().cleanseHtml(s);
    }

    /**
     * With base /img/, solution path a/b and GUID g, the path is /img/a/b/g, which
     * BelroRiaUtilities.makeAbsolutePaths applies to the stored statement.
     */
    public String getProblemStatement(String base) {
        String guid = problemId.getGUID();
        String path = base + problemId.getSolutionPath() + "/" + guid;
        return BelroRiaUtilities.makeAbsolutePaths(path, problemStatement);
    }

    public ProblemSet getProblemSet() {
        return this.problemset;
    }

    public ProblemID getProblemID() {
        return problemId;
    }

    public String getStatementFigure() {
        return getStatementFigure(BelroRiaProperties.getInstance().getSoulutionImageURI());
    }

    public String getStatementFigure(String base) {
        String figureImage = this.problemFigure;
        // A null or empty figure name yields an empty string rather than a path that ends in a
        // slash.
        if (figureImage != null && figureImage.length() > 0) {
            figureImage = base + problemId.getSolutionPath() + "/" + problemId.getGUID() + "/" + figureImage;
        } else {
            figureImage = "";
        }
        return figureImage;
    }

    public String getProblemNumber() {
        return problemId.getProblemNumber();
    }

    /** Return book page where problem exists.
     * 
     * @return
     */
    public int getPage() {
        return problemId.getPage();
    }

    /**
     * Return true if the problem number is even.
     * 
     * @return
     */
    public boolean isEven() {
        return getProblemID().isProblemNumberEven();
    }

    public String getHTMLBase() {
        String solutionImageDir = problemId.getSolutionPath();
        return solutionImageDir;
    }

    public void setPrevNextGUID(final String prevGUID, final String nextGUID) {
        this.prevGUID = prevGUID;
        this.nextGUID = nextGUID;
    }

    public String getNextGUID() {
        return this.nextGUID;
    }

    public String getPrevGUID() {
        return this.prevGUID;
    }
}

/*
 * Models one worked solution: it wraps a ProblemID and inputter, collects step units in the order
 * added, and renders labels and HTML fragments from them. Most HTML comes from HmTemplate files
 * looked up in _sTemplateDirectory, which stays null until setTemplateDirectory runs. Static
 * variants of the head, foot and end helpers take the directory directly and escape their output.
 * Whole-solution rendering and comments go through SolutionManager, help items through
 * INeedMoreHelpManager.
 */
package belroria.solution;

import belroria.Figure;
import belroria.Hint;
import belroria.HmTemplate;
import belroria.HmTemplateManager;
import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.BelroRiaUtilities;
import belroria.ProblemID;
import belroria.ProblemInputter;
import belroria.Question;
import belroria.SolutionManager;
import belroria.Step;
import belroria.StepUnit;
import belroria.inmh.INeedMoreHelpItem;
import belroria.inmh.INeedMoreHelpManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import sb.util.SbMessage;
import sb.util.SbStringList;

public class Solution {    
    ProblemID _id;
    ProblemInputter _inputter;
    /**
     * Every unit passed to addStepUnit, in order; getStepUnitsNormalized reads it as alternating
     * hint and step pairs.
     */
    List   _stepUnits = new ArrayList();
    /** HTML segments registered through registerStepUnitHTML, keyed by unit id */
    Map _mapStepUnitHTML = new HashMap();
    /**
     * Count of Step instances in _stepUnits, kept by addStepUnit.
     */
    int    _iStepCount;
    /**
     * Epoch milliseconds at construction; isDirty_Old compares the XML file's modification time
     * against it.
     */
    long   _lngTimeCreated;
    int    _useCount;
    String _sTemplateDirectory;

    SolutionResources _solutionResources;
    
    public Solution(ProblemID id, ProblemInputter inputter) {
        this(id, inputter, System.currentTimeMillis());

        _id = id;
        _inputter = inputter;
    }

    /**
     * The public constructor passes the current time here; SolutionResources receives this
     * instance after id, inputter and time are set.
     */
    private Solution(ProblemID id, ProblemInputter inputter, long lngCreateTime) {
        _id = id;
        _inputter = inputter;
        _lngTimeCreated = lngCreateTime;

        _solutionResources = new SolutionResources(this);
    }

    public ProblemInputter getInputter() {
    	return _inputter;
    }
    
    /** Get list of NeedMoreHelp items, never null
     * @throws BelroRiaException 
     */
    public INeedMoreHelpItem[] getINeedMoreHelp() throws BelroRiaException {
        INeedMoreHelpItem[] items = INeedMoreHelpManager.getInstance().getHelpItems(getGUID(),false);
        // A null result becomes a zero-length array, so callers can loop without a null check.
        if(items == null) {
            return new INeedMoreHelpItem[0];
        } else {
            return items;
        }
    }


    /**
     * The stored value is read later by getStatement, getStepDisplay and the instance head, foot
     * and end helpers.
     */
    public void setTemplateDirectory(String sTemplateDir) {
        // A null or empty directory falls back to the default tutor template from
        // BelroRiaProperties.
        if (sTemplateDir == null || sTemplateDir.length() == 0) {
            sTemplateDir = BelroRiaProperties.getInstance()
                    .getDefaultBelroriaTutorTemplate();
        }

        _sTemplateDirectory = sTemplateDir;
    }

    public String getTemplateDirectory() {
        return _sTemplateDirectory;
    }

    public static String getInformation() {
        SbStringList sblReturn = new SbStringList();

        sblReturn.addElement("Solution OK");

        return sblReturn.toString();
    }

    public String getGUID() {
        return _id.getGUID();
    }
    
    /**
     * Builds base URI, solution path, a slash, the GUID and a trailing slash; base '/img', path
     * '/alg1/ch2' and GUID 'abc' give '/img/alg1/ch2/abc/'.
     */
    public String getSolutionImagesURI() {
        String sPath = BelroRiaProperties.getInstance()
                .getSoulutionImageURI() + getSolutionPath() + "/" + getGUID() + "/";
        return sPath;
    }
    
    public static String getProcessedHTML(String guid, String template, String tutor, String problemStatement, boolean setHttpBase) throws BelroRiaException {
        return SolutionManager.getInstance().renderSolution(guid, template, tutor, problemStatement, setHttpBase);
    }
    
    public String getProcessedHTML() throws BelroRiaException {
        // Renders by GUID alone, with null template, tutor and statement and no HTTP base.
        return getProcessedHTML(_id.getGUID(),null,null,null,false);
    }

    public String getSolutionPath() {
        return _id.getSolutionPath();
    }
    
    public String getLabel() {
        ProblemID id = getID();
        // The book name is lower-cased directly, so a null book throws NullPointerException.
        String blah2 = id.getBook().toLowerCase();
        String label = "";

        // The gt books are tested before the general mini prefix because they also start with
        // 'mini'; minialg1gt matches as a prefix, the rest only exactly. Book 'MiniAlg2GT',
        // chapter 3, problem 12 gives 'Chapter: 3 Problem: 12'.
        if (blah2.startsWith("minialg1gt") || blah2.equals("minialg2gt")
                || blah2.equals("miniprealggt")
                || blah2.equals("miniprecalcgt") || blah2.equals("minigeogt")
                || blah2.equals("minicalcgt") || blah2.equals("mini6and7gt")) {
            label = "Chapter: " + id.getChapter() + " Problem: " + id.getProblemNumber();
        } else if (blah2.startsWith("generic") || blah2.startsWith("mini")) {
            label = "Chapter: " + id.getChapter() + " Section: "
                    + id.getSection() + " Problem: " + id.getProblemNumber();
        } else if (blah2.startsWith("gc")) {
            label = "Problem: " + id.getProblemNumber();
        } else if (blah2.startsWith("sample")) {
            label = "Problem: " + id.getProblemNumber();
        } else {
            // Unmatched books use problem and page, except alg1ptests, which uses set and problem.
            if (blah2.startsWith("alg1ptests")) {
                label = "Set: " + id.getProblemSet() + " Problem: "
                        + id.getProblemNumber();
            } else
                label = "Problem: " + id.getProblemNumber() + " Page: "
                        + id.getPageNumber();
        }

        return label;
    }

    public String getLabelFull() {
        ProblemID id = getID();

        // Built from an int, so it is never null or empty and the Page part always appears in the
        // PROBLEM_SET_PAGE form.
        String page = Integer.toString(id.getPage());
        String set = id.getProblemSet();
        String pn = id.getProblemNumber();
        String sec = id.getSection();
        String chapter = id.getChapter();

        SbStringList sbl = new SbStringList();

        String labelFull = "";
        String tt = "PROBLEM_SET_PAGE";

        if (id.getTutorTitle() != null) {
            tt = id.getTutorTitle();
        }
        
        // An empty tutor title is treated like the default. Each branch adds only non-empty parts,
        // each in a prob_id_column span, joined with two non-breaking spaces; problem 5, set A,
        // page 12 appear in that order.
        if (tt == null || tt.length() == 0 || tt.equals("PROBLEM_SET_PAGE")) {
            if (pn != null && pn.length() > 0) {
                sbl.addElement("<span class='prob_id_column'>Problem: </span>" + pn);
            }

            if (set != null && set.length() > 0) {
                sbl.addElement("<span class='prob_id_column'>Set: </span>" + set);
            }

            if (page != null && page.length() > 0) {
                sbl.addElement("<span class='prob_id_column'>Page: </span>" + page);
            }

            labelFull = sbl.toString("&nbsp;&nbsp;");
        } else if (tt.equals("CHAPTER_SECTION_PROBLEM")) {

            if (chapter != null && chapter.length() > 0) {
                sbl.addElement("<span class='prob_id_column'>Chapter: </span>" + chapter);
            }

            if (sec != null && sec.length() > 0) {
                sbl.addElement("<span class='prob_id_column'>Section: </span>" + sec);
            }

            if (pn != null && pn.length() > 0) {
                sbl.addElement("<span class='prob_id_column'>Problem: </span>" + pn);
            }

            labelFull = sbl.toString("&nbsp;&nbsp;");
        } else if (tt.equals("PROBLEMSET_PROBLEM")) {

            if (set != null && set.length() > 0) {
                sbl.addElement("<span class='prob_id_column'>Set: </span>" + set);
            }

            if (pn != null && pn.length() > 0) {
                sbl.addElement("<span class='prob_id_column'>Problem: </span>" + pn);
            }

            labelFull = sbl.toString("&nbsp;&nbsp;");
        } else {
            // An unknown tutor title is only logged, and the label returned is empty.
            LoggerFactory.getLogger(getClass()).info(
                    "No such TUTOR_TITLE '" + tt + "'");
        }
        
        return labelFull;
    }
    
    /**
     * Same book rules and order as getLabel, as plain text; a generic book with chapter 3, section
     * 2, problem 7 gives 'Chapter 3, Section 2 Problem 7'.
     */
    public String getMetaDescription() {
        ProblemID id = getID();
        String blah2 = id.getBook().toLowerCase();
        StringBuilder sb = new StringBuilder(100);

        if (blah2.startsWith("minialg1gt") || blah2.equals("minialg2gt")
                || blah2.equals("miniprealggt")
                || blah2.equals("miniprecalcgt") || blah2.equals("minigeogt")
                || blah2.equals("minicalcgt") || blah2.equals("mini6and7gt")) {
            return sb.append("Chapter ").append(id.getChapter())
                    .append(", Problem ").append(id.getProblemNumber()).toString();
        } else if (blah2.startsWith("generic") || blah2.startsWith("mini")) {
            return sb.append("Chapter ").append(id.getChapter())
                    .append(", Section ").append(id.getSection())
                    .append(" Problem ").append(id.getProblemNumber()).toString();
        } else if (blah2.startsWith("gc")) {
            return sb.append("Problem ").append(id.getProblemNumber()).toString();
        } else if (blah2.startsWith("sample")) {
            return sb.append("Problem ").append(id.getProblemNumber()).toString();
        } else {
            if (blah2.startsWith("alg1ptests")) {
                return sb.append("Set ").append(id.getProblemSet()).append(", Problem ")
                        .append(id.getProblemNumber()).toString();
            } else
                return sb.append("Problem ").append(id.getProblemNumber())
                        .append(", Page ").append(id.getPageNumber()).toString();
        }
    }

    /**
     * Has this solution changed since it was created
     */
    public boolean isDirty() {
        // Always reports clean; the file-time check lives in isDirty_Old.
        return false;
    }

    public boolean isDirty_Old() {
        String sFile = _id.getPathToXML();

        File file = new File(sFile);

        boolean bDirty = false;

        // File.lastModified gives 0 for a missing file, so a missing XML file never counts as
        // dirty.
        if (file != null && file.lastModified() > getCreateTime()) {
            System.out.println("Solution is dirty: " + getGUID());
            bDirty = true;
        }

        return bDirty;
    }

    public long getCreateTime() {
        return _lngTimeCreated;
    }

    public String registerStepUnitHTML(String sHTML) {
        // The ID is the map size before insertion, so calls return '0', '1', '2' and so on;
        // nothing here removes entries, so each ID is new.
        String sUnitID = Integer.toString(_mapStepUnitHTML.size());

        _mapStepUnitHTML.put(sUnitID, sHTML);

        return sUnitID;
    }

    public void addStepUnit(StepUnit unit) {
        // Hints, questions and other units are stored but not counted as steps.
        if (unit instanceof Step) {
            _iStepCount++;
        }

        _stepUnits.add(unit);
    }

    public String getDefinition() {
        return getID().toString();
    }

    public String getStatementFigure() {
        String sF = getID().getStatementFigure();

        // Null and empty figure names both come back as an empty string.
        if (sF == null || sF.length() == 0) {
            sF = "";
        }

        return sF;
    }

    public String getStatement() {
        return getStatement(false);
    }

    public String getStatement(boolean bEscape) {
        String sStatement = getID().getStatement();

        // A missing statement becomes empty, which selects hm_problem_default.html below.
        if (sStatement == null)
            sStatement = "";

        // process using the problem template
        String sHTML = "";

        try {
            HmTemplate template = null;

            if (sStatement.length() > 0) {
                template = HmTemplateManager.getTemplate(
                        _sTemplateDirectory, "hm_problem.html");
            } else {
                template = HmTemplateManager.getTemplate(
                        _sTemplateDirectory, "hm_problem_default.html");
            }

            Hashtable htRepl = new Hashtable();

            htRepl.put("problemtext", sStatement);

            // problemtext is the only replacement; on any failure the trace is printed and sHTML
            // stays empty, so the result is empty or its escaped form.
            sHTML = template.getProcessedText(htRepl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // escape if requested
        String s = sHTML;
        if (bEscape) {
            s = BelroRiaUtilities.getEscapedText(sHTML);
        }

        return s;
    }

    public ProblemID getID() {
        return _id;
    }

    public StepUnit[] getStepUnits() {
        // A fresh array each call; the unit objects themselves are shared.
        return (StepUnit[]) _stepUnits.toArray(new StepUnit[_stepUnits.size()]);
    }
    
    
    /** Units are stored as hint/step pairs; return only the steps,
     *  each carrying the HTML of its preceding hint.
     */
    public StepUnit[] getStepUnitsNormalized() {
        List steps = new ArrayList();
        // Needs an even count in hint, step order; an odd count makes get(i+1) throw
        // IndexOutOfBoundsException. [H1, S1, H2, S2] returns [S1, S2], with S1 given H1's HTML.
        for(int i=0;i<_stepUnits.size();i+=2) {
            StepUnit hint = (StepUnit) _stepUnits.get(i);
            StepUnit step = (StepUnit) _stepUnits.get(i+1);
            // Sets the hint on the stored step object itself.
            step.setHint(hint.getHTML());
            steps.add(step);
        }
                
        return (StepUnit[]) steps.toArray(new StepUnit[steps.size()]);
    }

    public String toString() {
        // Unescaped statement HTML followed by each unit's toString in order.
        String solText = getStatement();
        StepUnit[] units = getStepUnits();

        for (int iU = 0; iU < units.length; iU++) {
            solText += units[iU].toString();
        }

        return solText;
    }

    public int getStepCount() {
        return _iStepCount;
    }

    public int getStepUnitCount() {
        return _stepUnits.size();
    }

    /**
     * iStep is 1-based: steps 1 to iStep-1 are rendered, then the non-step units after the last
     * rendered step are shown up to the next Step. With [Q, S1, H, S2] and iStep 2, S1 renders as
     * step 1, the figure frame is cleared, H's HTML follows, and S2 ends the second loop.
     */
    public String getStepDisplay(int iStep) {
        SbStringList sblOut = new SbStringList();

        StepUnit[] units = getStepUnits();

        int iCurrentStep = 0;
        int iUnit = 0;

        // Index just past the last rendered step; stays 0 when none rendered, so the trailing loop
        // starts at the first unit.
        int iIndexToStepLeadingUnits = 0;

        try {
            Hashtable htReplacements = new Hashtable();

            HmTemplate stepTemplate = HmTemplateManager.getTemplate(_sTemplateDirectory, "hm_step.html");

            for (; iUnit < units.length; iUnit++) {
                StepUnit unit = units[iUnit];

                // only steps are counted and rendered here
                if (!(unit instanceof Step)) {
                    continue;
                }

                // Pre-increment numbers the step before comparing; reaching iStep stops the loop,
                // leaving that step and later ones unshown.
                if (++iCurrentStep < iStep) {
                    htReplacements.clear();
                    htReplacements.put("stepnumber", new Integer(iCurrentStep));
                    htReplacements.put("steptext", unit.getHTML());

                    sblOut.addElement(stepTemplate
                            .getProcessedText(htReplacements));

                    iIndexToStepLeadingUnits = iUnit + 1;
                } else {
                    break;
                }
            }

            // load up the last figure before this step...
            sblOut
                    .addElement("<script>parent.FigureFrame.document.location = 'javascript:parent.removeFigure()';</script>");
            
            // True only when the last rendered step is the final unit; its first figure is then
            // loaded, since the trailing loop will find no units.
            if (iIndexToStepLeadingUnits >= units.length) {
                Figure[] figs = units[iIndexToStepLeadingUnits - 1]
                        .getFigures();

                if (figs.length > 0) {
                    sblOut.addElement("<script>parent.FigureFrame.document.location = '"
                                    + figs[0].getPath() + "';</script>");
                }
            }

            // Each non-step unit may load its first figure; Question and Hint units also add their
            // HTML, other kinds add figures only.
            for (iUnit = iIndexToStepLeadingUnits; iUnit < units.length; iUnit++) {
                StepUnit unit = units[iUnit];

                if (unit instanceof Step)
                    break;
                else {

                    Figure[] figures = unit.getFigures();

                    if (figures.length > 0) {

                        sblOut
                                .addElement("<script>parent.FigureFrame.document.location = '"
                                        + figures[0].getPath()
                                        + "';</script>");
                    }

                    // question
                    if (unit instanceof Question) {
                        sblOut.addElement(unit.getHTML());
                    } else if (unit instanceof Hint) {
                        sblOut.addElement(unit.getHTML());
                    }
                }
            }
        } catch (Exception e) {
            // The failure is logged and whatever was gathered is still returned, joined by
            // newlines.
            SbMessage.println(e, "Error getting step sequence display");
        }

        return sblOut.toString("\n");
    }

    public String getEndOfSolutionEscapedHTML() {
        return getEndOfSolutionEscapedHTML(_sTemplateDirectory);
    }

    /**
     * Loads hm_end_solution.html with no replacements and escapes it; on failure the trace is
     * printed and the escaped empty string is returned.
     */
    public static String getEndOfSolutionEscapedHTML(String templateDirectory) {
        String sHTML = "";
    
        try {
            HmTemplate templateEnd = HmTemplateManager.getTemplate(
                    templateDirectory, "hm_end_solution.html");
    
            sHTML = templateEnd.getProcessedText(new Hashtable());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return BelroRiaUtilities.getEscapedText(sHTML);
    }
    
    public String getSolutionHeadEscapedHTML() {
        return getSolutionHeadEscapedHTML(_sTemplateDirectory);
    }
    
    /**
     * Same pattern as getEndOfSolutionEscapedHTML, using hm_solution_head.html.
     */
    public static String getSolutionHeadEscapedHTML(String templateDirectory) {
        String sHTML = "";
    
        try {
            HmTemplate templateEnd = HmTemplateManager.getTemplate(
                    templateDirectory, "hm_solution_head.html");
    
            sHTML = templateEnd.getProcessedText(new Hashtable());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return BelroRiaUtilities.getEscapedText(sHTML);
    }

    public String getSolutionFootEscapedHTML_withMoreSteps() {
        return getSolutionFootEscapedHTML_withMoreSteps(_sTemplateDirectory);
    }
    
    /**
     * Same pattern, using hm_solution_foot_withMoreSteps.html.
     */
    public static String getSolutionFootEscapedHTML_withMoreSteps(String templateDirectory) {
        String sHTML = "";
    
        try {
            HmTemplate templateFoot = HmTemplateManager.getTemplate(
                    templateDirectory, "hm_solution_foot_withMoreSteps.html");
    
            sHTML = templateFoot.getProcessedText(new Hashtable());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return BelroRiaUtilities.getEscapedText(sHTML);
    }

    public String getSolutionFootEscapedHTML_lastStep() {
        return getSolutionFootEscapedHTML_lastStep(_sTemplateDirectory);
    }
    
    /**
     * Same pattern, using hm_solution_foot_lastStep.html.
     */
    public static String getSolutionFootEscapedHTML_lastStep(String templateDirectory) {
        String sHTML = "";
    
        try {
            HmTemplate templateFoot = HmTemplateManager.getTemplate(
                    templateDirectory, "hm_solution_foot_lastStep.html");
    
            sHTML = templateFoot.getProcessedText(new Hashtable());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return BelroRiaUtilities.getEscapedText(sHTML);
    }

    public String getComments() {
        try {
        	// Any error is logged and an empty string returned instead of propagating.
        	return SolutionManager.getInstance().getSolutionComments(getID().getGUID());
        } catch (Exception e) {
            SbMessage.println(e, "Error getting comments");
        }

        return "";
    }

    public void incrementUseCount() {
        // The only place in this class that changes the use count.
        _useCount++;
    }

    public int getUseCount() {
        return _useCount;
    }

    public boolean isRestricted() {
        return getID().isRestricted();
    }

    public SolutionResources getSolutionResources() {
        return _solutionResources;
    }

    public void setSolutionResources(SolutionResources sr) {
        // Replaces the SolutionResources built by the constructor.
        _solutionResources = sr;
    }
}

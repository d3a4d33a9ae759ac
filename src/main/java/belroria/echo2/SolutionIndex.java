/*
 * Holds the six coordinates that locate a problem in a textbook (book, chapter, section, problem
 * set, page and problem number), built either from explicit values or from a ProblemID. toString
 * turns them into a GUID, and getWhere turns them into a SQL where clause over the solutions table
 * columns, narrowing from book down to problem.
 */
package belroria.echo2;

import belroria.BelroRiaUtilities;
import belroria.ProblemID;

public class SolutionIndex {
    
    String textcode;
    String chapter;
    String section;
    String probset;
    int pagenumber;
    String probnum;
    
    public SolutionIndex(String textcode, String chapter, String section,
            String probset, int pagenumber, String probnum) {
        super();
        this.textcode = textcode;
        this.chapter = chapter;
        this.section = section;
        this.probset = probset;
        this.pagenumber = pagenumber;
        this.probnum = probnum;
    }
    
    public SolutionIndex(ProblemID guid) {
        this.textcode = guid.getBook();
        this.chapter = guid.getChapter();
        this.section = guid.getSection();
        this.probnum = guid.getProblemNumber();
        this.probset = guid.getProblemSet();
        this.pagenumber = guid.getPageNumber();
    }

    @Override
    public String toString() {
        // Fields are joined with underscores in the order book, chapter, section, set, problem
        // number, page, which differs from the constructor's order; a null field contributes the
        // text "null".
        return BelroRiaUtilities.makeGUID(getTextcode() + "_" + getChapter() + "_" + getSection()  +  "_" + getProbset() + "_" + getProbnum() + "_" + getPagenumber());
    }

    public String getChapter() { return this.chapter; }    
    public int getPagenumber() { return this.pagenumber; }
    public String getProbnum() { return this.probnum; }
    public String getProbset() { return this.probset; }
    public String getSection() { return this.section; }
    public String getTextcode() { return this.textcode; }

    /**
     * Each filter is added only when the broader one above it is set. No chapter means the whole
     * book, and the page filter needs a value above zero.
     */
    public static String getWhere(SolutionIndex si) {
        // For example, book B with chapter C and a null section gives where booktitle = 'B' AND
        // chaptertitle = 'C'; the set, page and number are then ignored even if they are set.
        String sql = " where booktitle = '" + escape(si.getTextcode()) + "'";
        if(si.getChapter()!=null) {
            sql += " AND chaptertitle = '" + escape(si.getChapter())+"'";
            if(si.getSection()!=null) {
                sql += " AND sectiontitle = '" + escape(si.getSection())+"'";
                if(si.getProbset()!=null) {
                    sql += " AND problemset = '" + escape(si.getProbset())+"'";
                    if(si.getPagenumber()>0)
                        sql += " AND pagenumber = " + si.getPagenumber();
                    if(si.getProbnum() != null)
                        sql += " AND problemnumber = '" + escape(si.getProbnum()) + "'";
                }
            }
        }
        return sql;
    }

    /** Escape a value for use inside a quoted SQL string literal */
    private static String escape(String value) {
        if(value == null)
            return null;
        // Backslashes are doubled first and single quotes then doubled, so a\b's becomes a\\b''s.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}

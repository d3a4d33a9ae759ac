package belroria.generic;

import belroria.BelroRiaException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import sb.logger.SbLogger;
import sb.util.SbUtilities;

/**
 * A section of a chapter: one ProblemSet for each distinct SOLUTIONS.PROBLEMSET of the book's
 * chapter and section.
 */
public class Section {

    List problemsets = new ArrayList();
    String title;
    int sectionNumber;
    Chapter chapter;

    /**
     * conn is owned by the caller and is used but never closed here. sectionNumber is text parsed
     * to an int.
     */
    public Section(Chapter chapter, String sectionNumber, String sectionTitle, Connection conn)
            throws BelroRiaException {
        try {
            SbLogger.postMessage("Loading section '" + sectionTitle + "'");

            this.chapter = chapter;
            this.title = sectionTitle;
            this.sectionNumber = SbUtilities.getInt(sectionNumber);

            String sql = "select distinct PROBLEMSET from SOLUTIONS where BOOKTITLE = ? "
                    + "and CHAPTERTITLE = ? and SECTIONTITLE = ? order by PROBLEMSET";
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                ps = conn.prepareStatement(sql);
                ps.setString(1, chapter.getBook().getTextCode());
                ps.setString(2, Integer.toString(chapter.getChapterNumber()));
                ps.setString(3, Integer.toString(this.sectionNumber));
                rs = ps.executeQuery();
                while (rs.next()) {
                    problemsets.add(new ProblemSet(this, rs.getString(1), conn));
                }
            } finally {
                try {
                    if (rs != null)
                        rs.close();
                } finally {
                    if (ps != null)
                        ps.close();
                }
            }
        } catch (Exception e) {
            throw new BelroRiaException(e, "Error creating Section object '" + sectionTitle + "'");
        }
    }

    public Chapter getChapter() {
        return this.chapter;
    }

    public int getSectionNumber() {
        return this.sectionNumber;
    }

    public String getTitle() {
        return this.title;
    }

    public String toString() {
        return getTitle();
    }

    /**
     * @return the problem sets of the section, in PROBLEMSET order
     */
    public ProblemSet[] getProblemSets() {
        return (ProblemSet[]) problemsets.toArray(new ProblemSet[problemsets.size()]);
    }

    /**
     * @return the problems of every problem set, set by set
     */
    public Problem[] getProblems() {
        List problems = new ArrayList();
        for (int i = 0; i < problemsets.size(); i++) {
            Problem[] probs = ((ProblemSet) problemsets.get(i)).getSolutions();
            for (int p = 0; p < probs.length; p++)
                problems.add(probs[p]);
        }
        return (Problem[]) problems.toArray(new Problem[problems.size()]);
    }

    /**
     * Compares the parsed numbers, so section 10 sorts after section 9.
     */
    static class SectionComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            Integer i1 = new Integer(((Section) o1).getSectionNumber());
            Integer i2 = new Integer(((Section) o2).getSectionNumber());
            return i1.compareTo(i2);
        }
    }
}

/*
 * Loads one textbook as a tree of chapters read from the BOOK_TOC table, and answers lookups over
 * that tree. Each chapter builds its own sections and problem sets over the same database
 * connection. The constructor is the only code here that touches the database; once it returns,
 * the connection is closed and every other method works on the loaded lists. Problems are reached
 * by walking chapter, section and problem set in turn, and the previous and next GUIDs stored on
 * each problem let a caller step through one problem set.
 */
package belroria.generic;

import belroria.BookInfo;
import belroria.BookInfoManager;
import belroria.BelroRiaException;
import belroria.BelroRiaProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetFromResultSet;
import sb.client.data.SbRecordSetIterator;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;
import sb.util.SbUtilities;

public class Book {

    /**
     * Filled from BookInfoManager at the end of the constructor; both the title and isControlled
     * depend on it.
     */
    BookInfo info;

    // data
    String title;
    String textCode;

    /**
     * Chapter objects in query order, by TITLE text; getChapters sorts this list in place by
     * chapter number.
     */
    List chapters = new ArrayList();

    public Book() {
    }

    /** Initialize the book.
     * 
     * @param bookName
     *        textcode of the book to load.
     * @throws BelroRiaException
     */
    public Book(String bookName) throws BelroRiaException {
        Connection conn = null;
        try {
            // This one connection is passed down to every Chapter, so it must stay open until the
            // whole tree is loaded; the finally below closes it only after that.
            conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();

            this.textCode = bookName;

            SbLogger.postMessage("Loading book '" + bookName + "'");

            String sql = "select ID, TITLE, TITLE_NUMBER " + "FROM BOOK_TOC " + "WHERE LEVEL = 2 "
                    + "AND TEXTCODE = ? order by TITLE";
            try {
                PreparedStatement ps = conn.prepareStatement(sql);
                ps.setString(1, this.textCode);
                SbRecordSet rs = new SbRecordSetFromResultSet(ps.executeQuery(), "books");
                for (SbRecordSetIterator iter = new SbRecordSetIterator(rs); iter.hasNext();) {
                    SbRecordSetRow row = iter.nextRow();
                    int id = SbUtilities.getInt(row.getColumnValue("ID"));

                    Chapter chap = new Chapter(this, id, row.getString("TITLE_NUMBER"), row.getString("TITLE"), conn);
                    chapters.add(chap);
                }
                // An empty result is only logged, not treated as an error, so the book still loads
                // with no chapters.
                if (chapters.size() == 0) {
                    SbLogger.postMessage("No chapters: " + ps.toString());
                }
                info = BookInfoManager.getInstance().getBookInfo(this.textCode);
                title = info.getTitle();

            } finally {
                if (conn != null) {
                    conn.close();
                }
            }

        } catch (Exception e) {
            // Any failure, whether from SQL, from a chapter or from the book info lookup, is
            // rethrown wrapped with the book name, so one bad chapter fails the whole book.
            throw new BelroRiaException(e, "Error creating Book object '" + bookName + "'");
        }

    }

    /**
     * @return the textCode for the book
     */
    public String getTextCode() {
        return this.textCode;
    }

    /**
     * @return the title of the book
     */
    public String getTitle() {
        return this.title;
    }

    /** Return all problems in book.
     * 
     * @return
     */
    public Problem[] getProblems() {
        // Flattens chapter, then section, then each section's problems, following the order that
        // getChapters and getSections produce.
        List problems = new ArrayList();

        Chapter[] chaps = getChapters();
        for (int c = 0; c < chaps.length; c++) {
            Section[] sects = chaps[c].getSections();

            for (int s = 0; s < sects.length; s++) {
                Problem[] probs = sects[s].getProblems();
                for (int p = 0; p < probs.length; p++)
                    problems.add(probs[p]);
            }
        }
        return (Problem[]) problems.toArray(new Problem[problems.size()]);
    }

    /**
     * @param chapNumber
     * @return chapter of the book
     */
    public Chapter getChapter(int chapNumber) {
        // Linear search over the stored list; the first chapter with a matching number wins, and a
        // miss logs a warning and returns null.
        for (int i = 0; i < chapters.size(); i++) {
            Chapter chapter = (Chapter) chapters.get(i);
            if (chapter.getChapterNumber() == chapNumber)
                return chapter;
        }
        Logger.getLogger(getClass()).warn("Chapter '" + chapNumber + "' not found in book '" + this.getTitle() + "'");
        return null;
    }

    /** Return whether the book is controlled.
     *  
     * @return
     */
    public boolean isControlled() {
        return info.isControlled();
    }

    /**
     * @return array of all chapters of the book
     */
    public Chapter[] getChapters() {
        // A numeric sort is needed because the query orders by TITLE, not by number; chapters
        // numbered 10 and 2 come out as 2, then 10.
        Collections.sort(chapters, new Chapter.ChapterComparator());
        return (Chapter[]) chapters.toArray(new Chapter[chapters.size()]);
    }

    public String getNextGUID(final String guid) {
        // Returns null when no problem has this GUID, but an empty string when the problem is the
        // last in its set, since that is what ProblemSet stores.
        final Problem p = getGUID(guid);
        if (p != null)
            return p.getNextGUID();
        else
            return null;
    }

    public String getPrevGUID(final String guid) {
        final Problem p = getGUID(guid);
        if (p != null)
            return p.getPrevGUID();
        else
            return null;
    }

    public Problem getGUID(final String guid) {
        // Walks the package-visible lists directly in their stored order, including each set's
        // solutions, and returns the first problem whose GUID equals the argument, or null if none
        // does.
        for (int i = 0; i < chapters.size(); i++) {
            Chapter c = (Chapter) chapters.get(i);
            for (int s = 0; s < c.sections.size(); s++) {
                Section sec = (Section) c.sections.get(s);
                for (int p = 0; p < sec.problemsets.size(); p++) {
                    ProblemSet ps = (ProblemSet) sec.problemsets.get(p);
                    for (int x = 0; x < ps.getSolutions().length; x++) {
                        Problem problem = ps.getSolutions()[x];
                        if (problem.getProblemID().getGUID().equals(guid))
                            return problem;
                    }
                }
            }
        }
        return null;
    }
}

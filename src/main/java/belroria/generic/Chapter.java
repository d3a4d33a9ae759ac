/*
 * Builds one chapter of a textbook by reading its sections from BOOK_TOC rows whose parent is the
 * chapter's ID, then creating each Section over the caller's connection and loading the chapter's
 * lesson. The caller, such as Book, supplies the open connection and keeps ownership of it; only
 * this class's own statement is closed here. Sections are kept in query order and sorted by number
 * when getSections is called, and ChapterComparator gives chapters the same numeric ordering.
 */
package belroria.generic;

import belroria.BelroRiaException;
import belroria.lesson.Lesson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetFromResultSet;
import sb.client.data.SbRecordSetIterator;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;
import sb.util.SbUtilities;

public class Chapter {

    List sections = new ArrayList();
    String title;
    /**
     * Parsed from the TITLE_NUMBER text, not taken from the table ID; this is the number that
     * getChapter and ChapterComparator compare.
     */
    int chapterNumber;
    Book book;

    String quiz;
    String discussion;
    Lesson lesson;

    public Chapter(Book book, int chapID, String chapterNumber, String chapterTitle, Connection conn)
            throws BelroRiaException {

        PreparedStatement ps = null;
        try {
            SbLogger.postMessage("Loading chapter '" + chapterTitle + "'");

            this.book = book;
            this.title = chapterTitle;
            this.chapterNumber = SbUtilities.getInt(chapterNumber);

            String sql = "select ID, TITLE,TITLE_NUMBER from BOOK_TOC WHERE LEVEL = 3";
            // Level-3 rows whose PARENT is this chapter's row ID are its sections, ordered by
            // their TITLE text.
            sql += " AND TEXTCODE = ? and PARENT = ? order by TITLE";
            ps = conn.prepareStatement(sql);
            ps.setString(1, book.getTextCode());
            ps.setInt(2, chapID);
            SbRecordSet rs = new SbRecordSetFromResultSet(ps.executeQuery(), "sections");
            for (SbRecordSetIterator iter = new SbRecordSetIterator(rs); iter.hasNext();) {
                SbRecordSetRow row = iter.nextRow();
                SbUtilities.getInt(row.getString("ID"));

                Section section = new Section(this, row.getString("TITLE_NUMBER"), row.getString("TITLE"), conn);
                sections.add(section);
            }
            if (sections.size() == 0) {
                SbLogger.postMessage("No sections: " + ps.toString());
            }

            // the lesson is only kept when it has text; quiz and discussion are never set
            Lesson l = new Lesson(book.getTextCode(), SbUtilities.getInt(chapterNumber), 0);
            // A lesson with empty text is dropped, so getLesson returns null for chapters without
            // lesson content.
            if (l.getText().length() > 0)
                this.lesson = l;

        } catch (Exception e) {
            // A failure in any section or in the lesson lookup aborts the whole chapter, with its
            // title in the message.
            throw new BelroRiaException(e, "Error creating Chapter object '" + chapterTitle + "'");
        } finally {
            // closing the statement also closes its result set
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ignored) {
                }
            }
        }

    }

    public Book getBook() {
        return this.book;
    }

    public Section getSection(int secNumber) {
        // Returns the first section with this number in stored order, or null when none matches.
        for (int i = 0; i < sections.size(); i++) {
            Section section = (Section) sections.get(i);
            if (section.getSectionNumber() == secNumber)
                return section;
        }
        return null;
    }

    /**
     * @return the section array for the chapter
     */
    public Section[] getSections() {
        // Sorts the shared list in place, so later index-based walks over sections also see them
        // in number order.
        Collections.sort(sections, new Section.SectionComparator());
        return (Section[]) sections.toArray(new Section[sections.size()]);
    }

    /**
     * @return the chapterNumber
     */
    public int getChapterNumber() {
        return chapterNumber;
    }

    public String toString() {
        return getTitle();
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * retrieve the lesson for this chapter
     * @return
     */
    public Lesson getLesson() {
        return this.lesson;
    }

    public String getQuiz() {
        return this.quiz;
    }

    public String getDiscussion() {
        return this.discussion;
    }

    static class ChapterComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            // Compares numerically, so chapters 2 and 10 sort as 2 then 10 rather than by their
            // text.
            Integer i1 = new Integer(((Chapter) o1).getChapterNumber());
            Integer i2 = new Integer(((Chapter) o2).getChapterNumber());
            return i1.compareTo(i2);
        }
    }
}

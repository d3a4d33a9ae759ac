package belroria.book;

import static belroria.SolutionTestData.sql;

import belroria.ProblemID;
import belroria.SolutionTestData;

import java.io.File;

/**
 * Rows of made-up books for the tests of the book, library, generic, packager and concordance jobs:
 * BOOKINFO (the book's solutions are its own BOOKTITLE) and SOLUTIONS with a one-step solution
 * (textcodes, SQL and settings as in belroria.SolutionTestData).
 */
public class BookTestData {

    /** The tests' settings, with the token maps the solution reader needs. */
    public static File home() throws Exception {
        return SolutionTestData.home();
    }

    public static void addBook(String textcode, String title) throws Exception {
        sql("insert into BOOKINFO(TEXTCODE,TEXTNAME,AUTHOR,SOLUTION_LINK,INDEX_TYPE,FEATURES,loadorder) values(?,?,'An Author',?,'bookindex','',1)",
                textcode, title, textcode);
    }

    public static ProblemID addSolution(String book, String chapter, String section, String set, String number, int page)
            throws Exception {
        ProblemID p = new ProblemID(book, chapter, section, number, set, page);
        String xml = "<HMSol><problem><identification book='" + book + "' chapter='" + chapter + "' section='" + section
                + "' set='" + set + "' problemnumber='" + number + "' page='" + page + "'/>"
                + "<inputter name='test' compiler_version='1.0'/>"
                + "<statement><![CDATA[Solve <i>x + " + number + " = 0</i>.<script>alert(1)</script>]]></statement>"
                + "<stepunit><step><![CDATA[<i>x = -" + number + "</i>]]></step></stepunit></problem></HMSol>";
        sql("insert into SOLUTIONS(PROBLEMINDEX,BOOKTITLE,CHAPTERTITLE,SECTIONTITLE,PROBLEMSET,PROBLEMNUMBER,PAGENUMBER,"
                + "INPUTTER,LOADORDER,ACTIVE,CREATEDATE,SOLUTIONXML) values(?,?,?,?,?,?,?,'test',1,1,now(),?)",
                p.getGUID(), book, chapter, section, set, number, page, xml);
        return p;
    }

    public static void removeBook(String textcode) throws Exception {
        sql("delete from SOLUTIONS where BOOKTITLE = ?", textcode);
        sql("delete from BOOKINFO where TEXTCODE = ?", textcode);
        sql("delete from BOOKINFO_CATEGORIES where TEXTCODE = ?", textcode);
        sql("delete from BOOK_TOC where TEXTCODE = ?", textcode);
        sql("delete from GT_CONFIG where TEXTCODE = ?", textcode);
    }
}

/*
 * Builds INMH data for a book code unique to the run and checks each consumer of that data. The
 * class setup inserts a video and four solutions. It processes a .inmh file twice, then a
 * .inmh_link file that ties the help page to the video. The tests read the results back through
 * Solution.getINeedMoreHelp, the resource list writer, a DWR call and an assessment upload. All
 * tests share the static book, video and problem ids, and the class cleanup deletes the rows whose
 * keys carry the book code.
 */
package belroria.inmh;

import static belroria.TestSettings.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import belroria.BelroRiaProperties;
import belroria.ProblemID;
import belroria.TestSettings;
import belroria.inmh.link.HelpReferenceLinks;
import belroria.inmh.writer.INeedMoreHelpResourceListWriter;
import belroria.solution.Solution;
import belroria.upload.InmhAssessmentUpload;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loads a small .inmh and .inmh_link file for a book made up for the test, then reads the help
 * items of its solutions back, writes a list page and lists the items through DWRAccess.
 */
public class INeedMoreHelpJobsTest {

    /**
     * The millisecond clock modulo 10^8 gives each run its own book code, and the cleanup's
     * like-patterns on that prefix then reach only this run's rows.
     */
    static String book = "inmht" + System.currentTimeMillis() % 100000000;
    /**
     * The video key is offset from 800000 by the nanosecond clock. It is used as vkey, set number
     * and video number, and the link file and the expected video item refer to it.
     */
    static int video = 800000 + (int) (System.nanoTime() % 100000);
    /**
     * p5 lies in the .inmh range (chapter 1, problems 5-6). p7 shares chapter 1, but its number 7
     * is outside the range, so it is the solution with no matched help.
     */
    static ProblemID p5 = new ProblemID(book, "1", "1.1", "5", "", 0);
    static ProblemID p7 = new ProblemID(book, "1", "1.2", "7", "", 0);

    @BeforeClass
    public static void load() throws Exception {
        File home = TestSettings.home();
        // The title carries the book code because it is the title the expected video item must
        // show.
        sql("insert into TW_VIDEOS(vkey,parent_id,set_number,video_number,title) values(?,0,?,?,?)", video, video, video,
                "Slope video " + book);
        // Of these four solutions, 1.1/5 and 1.1/6 fall in the range. 1.2/7 is outside by number
        // and 2.1/5 by chapter, which is why exactly 2 inmh_map rows are expected.
        addSolution(p5);
        addSolution(new ProblemID(book, "1", "1.1", "6", "", 0));
        addSolution(p7);
        addSolution(new ProblemID(book, "2", "2.1", "5", "", 0));

        File inmh = new File(home, book + ".inmh");
        // Range fields are book, chapters, sections, problem set and problem numbers, so
        // book,1,,,5-6 selects chapter 1, problems 5 and 6, with no section or set filter.
        TestSettings.write(inmh, "<inmh textcode='" + book + "' fileBase='" + book + "'>"
                + "<help-reference range='" + book + ",1,,,5-6'><help-items>"
                + "<help-item file='slope.html' title='Slope'/></help-items></help-reference></inmh>");
        new INeedMoreHelpIndex(inmh).process();
        // The first test still expects 2 inmh_map rows after this second run, not 4.
        new INeedMoreHelpIndex(inmh).process(); // a reload replaces the rows of the book

        File links = new File(home, book + ".inmh_link");
        TestSettings.write(links, "<help-reference-links type='video' fileBase='" + book + "'>"
                + "<help-reference-link file='slope.html'><linked-item key='" + video + "'/></help-reference-link>"
                + "</help-reference-links>");
        // Links this book's slope.html to the video key, so a solution that gets the slope page
        // also gets the video item.
        HelpReferenceLinks.parseXml(links).processLinks();
    }

    @AfterClass
    public static void clean() throws Exception {
        // Each delete matches the book code at the start of that table's key column: guid, range
        // or file.
        sql("delete from inmh_map where guid like ?", book + "%");
        sql("delete from inmh_range_map where `range` like ?", book + "%");
        sql("delete from inmh_range where textcode = ?", book);
        sql("delete from inmh_link where file like ?", book + "/%");
        sql("delete from SOLUTIONS where BOOKTITLE = ?", book);
        sql("delete from TW_VIDEOS where vkey = ?", video);
        // Removes the rows the upload test leaves for this book; the stale row that test inserts
        // is already replaced by the upload.
        sql("delete from inmh_assessment where `range` like ?", book + "%");
    }

    @Test
    public void theItemsOfASolutionAreItsHelpFilesAndLinksWithDefaultsForTheOtherTypes() throws Exception {
        // The two rows are problems 5 and 6 of chapter 1, even after the double load.
        assertEquals(2, count("select count(*) from inmh_map where guid like ?", book + "%"));

        // p5 gets 5 items: its review page, the video linked to that page, and default entries for
        // the other types.
        List<INeedMoreHelpItem> items = Arrays.asList(new Solution(p5, null).getINeedMoreHelp());
        assertTrue(items.toString(), items.contains(new INeedMoreHelpItem("review", book + "/slope.html", "Slope")));
        assertTrue(items.toString(), items.contains(new INeedMoreHelpItem("video", "" + video, "Slope video " + book)));
        assertEquals(items.toString(), 5, items.size());

        // p7 matches no range, so its 5 items are all defaults, such as the review index and the
        // videos page.
        List<INeedMoreHelpItem> none = Arrays.asList(new Solution(p7, null).getINeedMoreHelp());
        assertEquals(5, none.size());
        assertFalse(none.contains(new INeedMoreHelpItem("review", book + "/slope.html", "Slope")));
        assertTrue(none.toString(), none.contains(new INeedMoreHelpItem("review",
                "/belroria_help/topics/index_belroria_review_full.html", "Index to all review exercises")));
        assertTrue(none.toString(), none.contains(new INeedMoreHelpItem("video", "/help/videos/", "Videos that might help you")));
    }

    @Test
    public void theListPageGroupsTheItemsByMainType() throws Exception {
        // The page is keyed by the solution GUID. Help files get the /belroria_help/ prefix, and a
        // video key becomes a video_navigator link with the ampersand escaped.
        String html = new INeedMoreHelpResourceListWriter().getHtml(p5.getGUID());
        assertTrue(html, html.contains("<a href=\"/belroria_help/" + book + "/slope.html\">Slope</a>"));
        assertTrue(html, html.contains("<a href=\"/video_navigator?type=view&amp;video=" + video + "\">Slope video " + book));
        // The Videos heading precedes Lessons, and no workbook heading appears because nothing of
        // that type was linked to p5.
        assertTrue(html, html.indexOf("Videos") < html.indexOf("Lessons"));
        assertTrue(html, html.contains("<a href=\"/learning_resources/\">Index to all learning resources</a>"));
        assertFalse(html, html.contains("Workbook problems"));
    }

    @Test
    public void aDwrCallAnswersTheItemsOfASolution() throws Exception {
        // The argument carries the string: type prefix, and the reply lists items as key:title.
        String reply = DwrCall.call("DWRAccess", "getItems", "string:" + p5.getGUID());
        assertTrue(reply, reply.contains(book + "/slope.html:Slope"));
        assertTrue(reply, reply.contains(video + ":Slope video " + book));
    }

    @Test
    public void anAssessmentUploadReplacesAllAssessmentRanges() throws Exception {
        // This row from another book must be gone after the upload, since the count checked below
        // covers the whole table.
        sql("insert into inmh_assessment(file,`range`) values('stale.html','old,1')");
        File file = new File(TestSettings.home(), book + ".inmh_assessment");
        // The file holds a # header line, then tab-separated file and range lines; its two data
        // lines give the expected count of 2.
        TestSettings.write(file, "# file\trange\ntopics/slope.html\t" + book + ",1,,,5-6\ntopics/a.html\t" + book + ",2\n");
        // Constructing the upload is all it takes to load the file.
        new InmhAssessmentUpload(file);
        assertEquals(2, count("select count(*) from inmh_assessment"));
        assertEquals(1, count("select count(*) from inmh_assessment where file = 'topics/slope.html' and `range` = ?",
                book + ",1,,,5-6"));
    }

    /**
     * Inserts a bare solution row keyed by the problem GUID, with an empty solution element as its
     * XML.
     */
    static void addSolution(ProblemID p) throws Exception {
        sql("insert into SOLUTIONS(PROBLEMINDEX,BOOKTITLE,CHAPTERTITLE,SECTIONTITLE,PROBLEMSET,PROBLEMNUMBER,SOLUTIONXML)"
                + " values(?,?,?,?,?,?,'<solution/>')", p.getGUID(), p.getBook(), p.getChapter(), p.getSection(),
                p.getSet(), p.getProblemNumber());
    }


    /**
     * Runs a count query with positional parameters; JDBC parameters are numbered from 1, hence i
     * + 1.
     */
    static int count(String sql, Object... params) throws Exception {
        try (Connection c = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
                PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ResultSet rs = ps.executeQuery();
            // A count query yields exactly one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }
}

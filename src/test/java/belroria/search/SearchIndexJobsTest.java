/*
 * Builds each kind of search index from files and rows made for the test and reads it back. Reads
 * go through HMIndexSearcher, BookInfoManager or a direct IndexReader. setUp writes a web folder
 * named from key with pages in belroria_help, in help and in folders the pages writer skips, plus
 * a text file and a page without a title. It also makes empty token maps for the solution reader.
 * Writers that read pages run through writeWithTestWeb, which points BelroRiaWebBase at that
 * folder for a single writeIndex call. The video, solution and book tests insert rows into shared
 * tables instead. clean deletes the rows keyed from key and book, and the book test drops its own
 * row in finally.
 */
package belroria.search;

import static belroria.TestSettings.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import belroria.BelroRiaProperties;
import belroria.BookInfo;
import belroria.BookInfoManager;
import belroria.TestSettings;
import belroria.search.index.SearchProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Writes each kind of index from files and rows made for the test and searches it through
 * HMIndexSearcher, as the DWR calls, the video navigator and BookInfoManager do.
 */
public class SearchIndexJobsTest {
    /**
     * 600000 plus the clock's milliseconds modulo 100000, so between 600000 and 699999. It names
     * the web folder, the video keys, the TOC ids and the book code; a key of 612345 gives book
     * 00i6s612345.
     */
    static long key = 600000 + System.currentTimeMillis() % 100000;
    /** sorts before the other books, so the solutions run reaches it first */
    static String book = "00i6s" + key;
    /**
     * Set by setUp and read by page and writeWithTestWeb.
     */
    static File web;

    @BeforeClass
    public static void setUp() throws Exception {
        File home = TestSettings.home();
        web = new File(home, "web" + key);
        // Pages in belroria_help for the help index. Both the .html and the .htm page are expected
        // there, and the text file is not.
        page("belroria_help/algebra/linear.html", "Linear Equations", "linear equation, solve for x",
                "Isolate the variable quuxword on one side.");
        page("belroria_help/fractions.htm", "Adding Fractions", "fractions", "Add the numerators quuxword.");
        TestSettings.write(new File(web, "belroria_help/notes.txt"), "quuxword notes");
        // Pages outside belroria_help. The pages test expects three documents, about.html among
        // them and the untitled page not.
        page("help/about.html", "About quuxword", "about", "About the site.");
        page("help/bookindexes/X/index.html", "Book index", "book", "quuxword index");
        page("temp/t.html", "Temp", "temp", "quuxword temp");
        page("WEB-INF/hidden.html", "Hidden", "hidden", "quuxword hidden");
        // Has no title tag, so the pages writer must leave it out.
        TestSettings.write(new File(web, "help/untitled.html"),
                "<html><body><div id=\"hm_content\">quuxword without title</div></body></html>");

        // the solution reader needs the token maps of the web folder under BelroRiaHome
        new File(home, "web/etc").mkdirs();
        // Written only when missing, so token maps already in the shared home are kept.
        if (!new File(home, "web/etc/token_map.xml").exists()) {
            TestSettings.write(new File(home, "web/etc/token_map.xml"), "<token_map></token_map>");
            TestSettings.write(new File(home, "web/etc/token.map"), "");
        }
    }

    @AfterClass
    public static void clean() throws Exception {
        sql("delete from SOLUTIONS where BOOKTITLE = ?", book);
        sql("delete from BOOKINFO where TEXTCODE = ?", book);
        sql("delete from TW_VIDEOS where vkey in (?,?)", key, key + 1);
        sql("delete from TW_TOC where id in (?,?)", key, 2000000 + key);
    }

    /**
     * Writes a minimal page with a title, a keywords meta tag and the content inside a div with id
     * hm_content, creating parent folders as needed.
     */
    static void page(String name, String title, String keywords, String content) throws Exception {
        File f = new File(web, name);
        f.getParentFile().mkdirs();
        TestSettings.write(f, "<html><head><title>" + title + "</title>\n<meta name=\"keywords\" content=\""
                + keywords + "\">\n</head><body><div id=\"hm_content\">" + content + "</div></body></html>");
    }


    /** runs the writer with the test's web folder as BelroRiaWebBase */
    static void writeWithTestWeb(HMIndexWriter writer) throws Exception {
        // The previous value is restored in finally, so a failing writer does not leave the shared
        // property pointing at the test folder.
        BelroRiaProperties props = BelroRiaProperties.getInstance();
        String old = props.getProperty("BelroRiaWebBase", null);
        props.getPropertiesObject().setProperty("BelroRiaWebBase", web.getPath());
        try {
            writer.writeIndex();
        } finally {
            props.getPropertiesObject().setProperty("BelroRiaWebBase", old);
        }
    }

    /**
     * Walks every slot below maxDoc and skips deleted ones, so only live documents of the named
     * index are listed.
     */
    static List<Document> docs(String index) throws Exception {
        IndexReader r = IndexReader.open(new File(BelroRiaProperties.getInstance().getTextIndexDirectory(), index)
                .getPath());
        List<Document> docs = new ArrayList<Document>();
        for (int i = 0; i < r.maxDoc(); i++) {
            if (!r.isDeleted(i)) {
                docs.add(r.document(i));
            }
        }
        r.close();
        return docs;
    }

    /**
     * The name field of each document, null where a document has none.
     */
    static List<String> names(List<Document> docs) {
        List<String> names = new ArrayList<String>();
        for (Document d : docs) {
            names.add(d.get("name"));
        }
        return names;
    }

    @Test
    public void theHelpPagesIndexHoldsTheHtmlFilesOfBelroriaHelpAndIsSearched() throws Exception {
        writeWithTestWeb(new HMInmhIndexWriterImpl());

        List<Document> docs = docs("inmh");
        // Only the two pages in belroria_help count. The text file is left out, and the other
        // folders lie outside this index.
        assertEquals(names(docs).toString(), 2, docs.size());
        assertTrue(names(docs).contains("/belroria_help/algebra/linear.html"));

        Hit[] hits = HMIndexSearcher.getInstance().searchFor("inmh", "linear");
        assertEquals(1, hits.length);
        assertTrue(hits[0] instanceof HitImplInmh);
        // The hit's name is the path relative to belroria_help, while the link in its HTML keeps
        // the full path.
        assertEquals("algebra/linear.html", hits[0].getName());
        assertEquals("Linear Equations", hits[0].getTitle());
        // the keywords meta tag is stored whole
        assertEquals("linear equation, solve for x", docs.get(names(docs).indexOf("/belroria_help/algebra/linear.html"))
                .get("keywords"));
        assertTrue(hits[0].getHtml(), hits[0].getHtml().contains("<a href=\"/belroria_help/algebra/linear.html\">Linear Equations</a>"));
        // A prefix query ORed with a term. fraction* matches the stem of Fractions, so both pages
        // come back.
        assertEquals(2, HMIndexSearcher.getInstance().searchFor("inmh", "fraction* OR linear").length);
    }

    @Test
    public void thePagesIndexLeavesOutSkippedFoldersAndPagesWithoutTitle() throws Exception {
        writeWithTestWeb(new HMPagesIndexWriterImpl());

        List<String> names = names(docs("pages"));
        assertEquals(names.toString(), 3, names.size());
        assertTrue(names.toString(), names.contains("/help/about.html"));
        assertFalse(names.toString(), names.contains("/help/untitled.html"));

        Hit[] hits = HMIndexSearcher.getInstance().searchFor("pages", "quuxword");
        assertEquals(3, hits.length);
        for (Hit hit : hits) {
            assertTrue(hit instanceof HitImplPages);
            assertEquals(hit.getName(), hit.getUrl());
        }
    }

    @Test
    public void theVideoIndexHoldsEachOnlineVideoWithTheFieldsOfItsHit() throws Exception {
        // two videos whose set, parent and number run together into the same digits:
        // set 1, parent 2<key> and set 12, parent <key>
        long parentA = 2000000 + key;
        sql("insert into TW_TOC(id,level,subject,parent_id,title) values(?,3,'Quuxology',0,'Quux Group')", key);
        sql("insert into TW_TOC(id,level,subject,parent_id,title) values(?,3,'Quuxology',0,'Quux Group Two')", parentA);
        sql("insert into TW_VIDEOS(vkey,parent_id,set_number,video_number,title,online,runtime) values(?,?,1,?,?,1,'3:10')",
                key, parentA, key, "Quuxvideo One");
        sql("insert into TW_VIDEOS(vkey,parent_id,set_number,video_number,title,online,runtime) values(?,?,12,?,?,1,'2:00')",
                key + 1, key, key, "Quuxvideo Two");

        new HMVideoIndexWriterImpl().writeIndex();

        Hit[] hits = HMIndexSearcher.getInstance().searchFor("video", "quuxvideo*");
        assertEquals(2, hits.length);
        // Hits come in no fixed order, so the one titled Quuxvideo One is picked. Its set, parent,
        // subject, group title and runtime must be its own, not those of the other video.
        HitImplVideo one = (HitImplVideo) (hits[0].getTitle().equals("Quuxvideo One") ? hits[0] : hits[1]);
        assertEquals(1, one.getSetNumber());
        assertEquals(2000000 + key, one.getParentId());
        assertEquals("Quuxology", one.getSubject());
        assertEquals("Quux Group Two", one.getGroupTitle());
        assertEquals("3:10", one.getRunTime());
        // The page link is built from the video's vkey.
        assertEquals("/video_navigator?type=view&video=" + key, one.getPageLink());
        assertTrue(one.getHtml(), one.getHtml().contains("Quuxvideo One"));
    }

    @Test
    public void theSolutionsIndexHoldsTheSolutionsWithAStatementOfFlaggedBooks() throws Exception {
        // The flag marks this book's solutions as having a statement. Solution 6 has no statement
        // and must be left out of the index.
        sql("insert into BOOKINFO(TEXTCODE, TEXTNAME, SOLUTIONS_HAVE_STATEMENT) values(?,?,1)", book, "Quux Algebra");
        solution("5", "Find the quuxslope of the line.");
        solution("6", "");

        new HMSolutionIndexWriterImpl().writeIndex();

        Hit[] hits = HMIndexSearcher.getInstance().searchFor("solutions", "quuxslope");
        assertEquals(1, hits.length);
        HitImplSolution hit = (HitImplSolution) hits[0];
        // Book, chapter, section, set, number and page joined by underscores, matching the
        // PROBLEMINDEX written by solution. With key 612345 it is 00i6s612345_1_2_Ex_5_10.
        String guid = book + "_1_2_Ex_5_10";
        assertEquals(guid, hit.getName());
        assertEquals("/tutor?pid=" + guid, hit.getUrl());
        assertEquals("Quux Algebra", hit.getBookTitle());
        assertEquals("Find the quuxslope of the line.", hit.getSummary());
        assertFalse(names(docs("solutions")).contains(book + "_1_2_Ex_6_10"));
    }

    static void solution(String number, String statement) throws Exception {
        // Builds the HMSol XML for one problem. The statement element is added only for a
        // non-empty statement, and one hint step unit and one step unit always follow.
        String xml = "<HMSol><problem><identification book=\"" + book + "\" chapter=\"1\" section=\"2\" set=\"Ex\" problemnumber=\""
                + number + "\" page=\"10\"/>" + (statement.length() > 0 ? "<statement><![CDATA[" + statement + "]]></statement>" : "")
                + "<stepunit><hint><![CDATA[Hint]]></hint></stepunit><stepunit><step><![CDATA[Step]]></step></stepunit></problem></HMSol>";
        sql("insert into SOLUTIONS(PROBLEMINDEX,BOOKTITLE,CHAPTERTITLE,SECTIONTITLE,PROBLEMSET,PROBLEMNUMBER,PAGENUMBER,SOLUTIONXML)"
                + " values(?,?,'1','2','Ex',?,10,?)", book + "_1_2_Ex_" + number + "_10", book, number, xml);
    }

    @Test
    public void theBookIndexHoldsEachBookAndIsSearchedByTitleAndAuthor() throws Exception {
        // A second book, code book plus b, with a title and an author. Its row is removed in
        // finally even if an assertion fails.
        sql("insert into BOOKINFO(TEXTCODE, TEXTNAME, AUTHOR) values(?,?,?)", book + "b", "Quuxgeometry Workbook", "Quuxauthor");
        try {
            // The book index is written through SearchProcess by name and then searched only
            // through BookInfoManager.
            SearchProcess.getIndexWriter("book").writeIndex();

            // A prefix on the title finds the book, and so does the author's name.
            BookInfo[] books = BookInfoManager.getInstance().searchForBooks("quuxgeo*");
            assertEquals(1, books.length);
            assertEquals(book + "b", books[0].getTextCode());
            assertEquals(1, BookInfoManager.getInstance().searchForBooks("quuxauthor").length);
            // a whole word whose stem differs from it
            assertEquals(1, BookInfoManager.getInstance().searchForBooks("Quuxgeometry").length);
        } finally {
            sql("delete from BOOKINFO where TEXTCODE = ?", book + "b");
        }
    }
}

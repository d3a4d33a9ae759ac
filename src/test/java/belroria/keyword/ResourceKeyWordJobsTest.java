/*
 * Sets up two keyword resources, a book and one solution whose statement matches both resources'
 * patterns. It then checks the SOLUTION_RESOURCES rebuild, keyword parsing and matching, the
 * per-solution limit and the resource list page. Setup copies the list template under the test
 * home, and both setup and cleanup flush ResourceKeyWordManager around the inserted rows. Ids and
 * the book code come from the clock so runs do not share rows.
 */
package belroria.keyword;

import static belroria.TestSettings.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import belroria.BelroRiaProperties;
import belroria.ProblemID;
import belroria.ProblemInputter;
import belroria.TestSettings;
import belroria.solution.Solution;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Matches solutions made for the test to resources made for the test, through the rebuild of
 * SOLUTION_RESOURCES that ResourceKeyWordManager's main runs, and the matching rules it rests on.
 */
public class ResourceKeyWordJobsTest {
    /**
     * id is the video resource and id + 1 the review resource.
     */
    static int id = 600000 + (int) (System.currentTimeMillis() % 100000);
    /** sorts first, so the run reaches it before any other book */
    static String book = "00i6k" + id;
    /**
     * The problem index is book, chapter, section, set, problem and page joined by underscores,
     * matching the solution row inserted below.
     */
    static String pid = book + "_1_1_Ex_1_5";

    @BeforeClass
    public static void setUp() throws Exception {
        File home = TestSettings.home();
        // The video's keywords are zorbflex and quux\s+slope, a regex for quux, one or more
        // whitespace characters, then slope.
        sql("insert into RESOURCE_KEYWORDS(resource_id,resource_title,resource_type,resource_path,resource_keywords) values(?,?,?,?,?)",
                id, "Quux video", "video", "" + id, "zorbflex, quux\\s+slope");
        // frobnicat(e|ion) matches both frobnicate and frobnication.
        sql("insert into RESOURCE_KEYWORDS(resource_id,resource_title,resource_type,resource_path,resource_keywords) values(?,?,?,?,?)",
                id + 1, "Quux review", "review", "/belroria_help/quux.html", "frobnicat(e|ion)");
        sql("insert into BOOKINFO(TEXTCODE) values(?)", book);
        // The statement splits quux and slope across a newline, so the pattern must match across
        // lines; it also contains frobnication.
        sql("insert into SOLUTIONS(PROBLEMINDEX,BOOKTITLE,CHAPTERTITLE,SECTIONTITLE,PROBLEMSET,PROBLEMNUMBER,PAGENUMBER,SOLUTIONXML)"
                + " values(?,?,'1','1','Ex','1',5,?)", pid, book,
                "<HMSol><problem><identification book=\"" + book + "\" chapter=\"1\" section=\"1\" set=\"Ex\" problemnumber=\"1\" page=\"5\"/>"
                + "<statement><![CDATA[The quux\n slope, then frobnication.]]></statement></problem></HMSol>");
        // the list writer's template under BelroRiaHome, where the tools find it
        File vm = new File(home, "src/java/belroria/keyword/solution_resources.vm");
        vm.getParentFile().mkdirs();
        // Copies only when missing, so a template already under home is kept.
        if (!vm.exists()) {
            Files.copy(new File("src/java/belroria/keyword/solution_resources.vm").toPath(), vm.toPath());
        }
        ResourceKeyWordManager.getInstance().flush();
    }

    @AfterClass
    public static void clean() throws Exception {
        sql("delete from SOLUTION_RESOURCES where problemindex = ?", pid);
        sql("delete from SOLUTIONS where problemindex = ?", pid);
        sql("delete from BOOKINFO where textcode = ?", book);
        sql("delete from RESOURCE_KEYWORDS where resource_id in (?,?)", id, id + 1);
        ResourceKeyWordManager.getInstance().flush();
    }


    static String query(String sql, Object... args) throws Exception {
        Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ResultSet rs = ps.executeQuery();
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    sb.append(c > 1 ? "," : "").append(rs.getString(c));
                }
                sb.append(";");
            }
            return sb.toString();
        } finally {
            conn.close();
        }
    }

    @Test
    public void theRebuildOfOneResourceStoresItsMatchesAndKeepsThoseOfOthers() throws Exception {
        // A rebuild for one resource id stores that resource's hit with the pattern that matched.
        // The second rebuild adds the review row and leaves the video row in place.
        ResourceKeyWordUtils.updateSolutionResourceTable(id);
        assertEquals(id + ",quux\\s+slope;", query("select resource_id, keyword_sequence from SOLUTION_RESOURCES where problemindex = ?", pid));

        ResourceKeyWordUtils.updateSolutionResourceTable(id + 1);
        assertEquals(id + ",quux\\s+slope;" + (id + 1) + ",frobnicat(e|ion);",
                query("select resource_id, keyword_sequence from SOLUTION_RESOURCES where problemindex = ? order by resource_id", pid));
        // match_count is 2 for the solution (two resources) and 1 for each resource (one solution
        // each).
        assertEquals("2;", query("select match_count from SOLUTIONS where problemindex = ?", pid));
        assertEquals("1;1;", query("select match_count from RESOURCE_KEYWORDS where resource_id in (?,?)", id, id + 1));

        // Only one hit comes back for the pattern list against book% solutions.
        List<KeyWordHit> hits = ResourceKeyWordUtils.getListOfSolutionMatches("nomatch, frobnicat", book + "%");
        assertEquals(1, hits.size());
    }

    @Test
    public void keywordsAreCommaSeparatedPatternsFoundAnywhereAcrossLines() {
        ResourceKeyWordSet set = new ResourceKeyWordSet();
        // Blank entries are dropped and each pattern is trimmed, leaving two; rise.*run still
        // matches text split across a newline.
        set.setKeyWordText(" rise.*run , ,Slope ");
        assertEquals("[rise.*run, Slope]", set.getKeyWordSequences().toString());
        assertTrue(set.getKeyWordSequences().get(0).containsKeyWord("the rise\nover the run"));
        // patterns are case-sensitive
        assertFalse(set.getKeyWordSequences().get(1).containsKeyWord("the slope"));
    }

    @Test
    public void aSolutionGetsOneMatchPerResourceUpToTheLimit() throws Exception {
        ResourceKeyWordManager manager = ResourceKeyWordManager.getInstance();
        ProblemID p = new ProblemID(pid);
        // Both of the video's keywords occur, but one resource gives one match, and zorbflex,
        // listed first, is the sequence reported.
        List<ResourceMatch> matches = manager.getResourcesFor(p, "quux slope and zorbflex", id);
        assertEquals(1, matches.size());
        assertEquals("zorbflex", matches.get(0).getSequence().toString());

        // The extra resources below are added straight to the fresh manager's resourceSet with
        // negative ids, and removed by the flush at the end.
        manager.flush();
        manager = ResourceKeyWordManager.getInstance();
        for (int i = 0; i < ResourceKeyWordManager.MAX_RESOURCES + 5; i++) {
            Resource r = new ResourceReview();
            r.setId(-1 - i);
            ResourceKeyWordSet set = new ResourceKeyWordSet();
            set.setKeyWordText("everywhere");
            r.addKeyWordSet(set);
            manager.resourceSet.addResource(r);
        }
        // All MAX_RESOURCES + 5 resources match, and the result is capped at MAX_RESOURCES.
        assertEquals(ResourceKeyWordManager.MAX_RESOURCES, manager.getResourcesFor(p, "everywhere").size());
        manager.flush();
    }

    @Test
    public void theListOfASolutionGroupsItsResourcesByType() throws Exception {
        // This ProblemID is given its statement text directly, and the text matches both
        // resources.
        ProblemID p = new ProblemID(book, "1", "1", "1", "Ex", 5, "A quux  slope to frobnicate.", null);
        String html = new ResourceListWriter(new Solution(p, new ProblemInputter("", ""))).getHtml();
        assertTrue(html, html.indexOf("<h3>Videos</h3>") < html.indexOf("<h3>Review Exercies</h3>"));
        assertTrue(html, html.contains("<a href=\"/video_navigator?type=view&video=" + id + "\">Quux video</a>"));
        assertTrue(html, html.contains("<a href=\"/belroria_help/quux.html\">Quux review</a>"));

        // Parses a resource set from XML: its type, plus each resource's id, key and
        // comma-separated keyword patterns.
        ResourceSet set = ResourceSet.parseXML("<resource_set type='review'><resource id='7' key='/a.html' title='A' type='review'>"
                + "<keywords>alpha, beta\\s+gamma</keywords></resource></resource_set>");
        Resource r = set.getResources().get(0);
        assertEquals("review", set.getType());
        assertEquals(7, r.getId());
        assertEquals("/a.html", r.getKey());
        assertEquals("[alpha, beta\\s+gamma]", r.getKeyWordSets().get(0).getKeyWordSequences().toString());

        // A video keyed by the negative id, which has no row, gives empty resource data.
        ResourceVideo missing = new ResourceVideo();
        missing.setKey("-" + id);
        assertEquals("", missing.getResourceData());
    }
}

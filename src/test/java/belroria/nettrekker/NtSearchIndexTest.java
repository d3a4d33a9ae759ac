/*
 * Checks the three tab-separated feed files that NtSearchIndex writes under web/help in the test
 * home. Their input is rows inserted into TW_TOC and TW_VIDEOS and Lucene indexes built just
 * before each export. setUp seeds a three-level table of contents with two videos under its third
 * level, and clean deletes those rows afterwards. The first test builds the help-page index with
 * BelroRiaWebBase pointed at a temporary web folder and writes an activities index directly. It
 * then runs the three exports on one NtSearchIndex and reads each file back through rows.
 */
package belroria.nettrekker;

import static belroria.TestSettings.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import belroria.BelroRiaProperties;
import belroria.TestSettings;
import belroria.search.HMInmhIndexWriterImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.snowball.SnowballAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Writes the feed files, as main does, from a help index built from pages made for the test, an
 * activities index and videos made for the test.
 */
public class NtSearchIndexTest {
    /**
     * Base for every id the test inserts: 700000 plus the clock's milliseconds modulo 100000, so
     * between 700000 and 799999. A clock ending in 12345 gives 712345, and the TOC rows become
     * 712345, 712346 and 712347.
     */
    static int key = 700000 + (int) (System.currentTimeMillis() % 100000);
    /**
     * Test home from TestSettings, set by setUp and used by rows to find the feed files.
     */
    static File home;

    @BeforeClass
    public static void setUp() throws Exception {
        home = TestSettings.home();
        // rows reads the feed files from web/help under this home, so the folder is made before
        // any test runs.
        new File(home, "web/help").mkdirs();
        // Three TOC levels chained by parent_id: subject key, section key+1 and group key+2. The
        // video URL checked later is built from the subject and section titles, lowercased and
        // hyphenated.
        sql("insert into TW_TOC(id,level,subject,parent_id,title) values(?,1,'Pre-Algebra',0,'Pre-Algebra')", key);
        sql("insert into TW_TOC(id,level,subject,parent_id,title) values(?,2,'Pre-Algebra',?,'Quux Section')", key + 1, key);
        sql("insert into TW_TOC(id,level,subject,parent_id,title) values(?,3,'Pre-Algebra',?,'Quux Group')", key + 2, key + 1);
        // Both videos hang off the group row key+2. This one's set and video numbers equal key, so
        // they are at least 700000, while the next one uses 9999; only this one is expected in the
        // video feed.
        sql("insert into TW_VIDEOS(vkey,parent_id,set_number,video_number,title) values(?,?,?,?,?)", key, key + 2, key, key,
                "Quux Fractions");
        sql("insert into TW_VIDEOS(vkey,parent_id,set_number,video_number,title) values(?,?,?,?,?)", key + 1, key + 2, 9999, 9999,
                "Quux Low Number");
    }

    @AfterClass
    public static void clean() throws Exception {
        // Removes only the rows keyed from key, so other data in the shared tables stays.
        sql("delete from TW_VIDEOS where vkey in (?,?)", key, key + 1);
        sql("delete from TW_TOC where id in (?,?,?)", key, key + 1, key + 2);
    }


    /**
     * Splits each line on tabs with limit -1, which keeps trailing empty fields. A row ending in
     * empty columns therefore still has all 38 columns, and an empty title compares as an empty
     * string.
     */
    static List<String[]> rows(String name) throws Exception {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(home, "web/help/" + name).toPath())) {
            rows.add(line.split("\t", -1));
        }
        return rows;
    }

    @Test
    public void theFeedFilesHoldTheHelpPagesActivitiesAndVideos() throws Exception {
        // A web folder per run, named from key, with one page carrying a title and a keywords meta
        // tag and one page with only a title.
        File web = new File(home, "ntweb" + key);
        new File(web, "belroria_help").mkdirs();
        TestSettings.write(new File(web, "belroria_help/quux.html"), "<html><head><title>Quux Topic</title>"
                + "<meta name=\"keywords\" content=\"quux,topic\"></head><body><div id=\"hm_content\">Quux</div></body></html>");
        TestSettings.write(new File(web, "belroria_help/plain.html"),
                "<html><head><title>Plain</title></head><body><div id=\"hm_content\">Plain</div></body></html>");
        BelroRiaProperties props = BelroRiaProperties.getInstance();
        // HMInmhIndexWriterImpl reads pages from BelroRiaWebBase, so the shared property points at
        // the test folder and is put back in finally even if writing fails.
        String old = props.getProperty("BelroRiaWebBase", null);
        props.getPropertiesObject().setProperty("BelroRiaWebBase", web.getPath());
        try {
            new HMInmhIndexWriterImpl().writeIndex();
        } finally {
            props.getPropertiesObject().setProperty("BelroRiaWebBase", old);
        }
        // The true argument creates a fresh activities index over any old one. It gets a single
        // document with a title, a stored-only name and keywords.
        IndexWriter w = new IndexWriter(new File(props.getTextIndexDirectory(), "activities"), new SnowballAnalyzer("English"), true);
        Document d = new Document();
        d.add(new Field("title", "Quux Activity", Field.Store.YES, Field.Index.TOKENIZED));
        d.add(new Field("name", "/activities/quux.html", Field.Store.YES, Field.Index.NO));
        d.add(new Field("keywords", "quux,play", Field.Store.YES, Field.Index.TOKENIZED));
        w.addDocument(d);
        w.close();

        // the exports of main, on one instance
        NtSearchIndex nsi = new NtSearchIndex();
        // Each call writes one file read back below: nettrekker_inmh.txt,
        // nettrekker_activities.txt and nettrekker_video.txt.
        nsi.createIndexesInmh();
        nsi.createIndexesActivities();
        nsi.createIndexesVideo();

        List<String[]> inmh = rows("nettrekker_inmh.txt");
        // The first row is a 38-column header starting with fee_id, so two help pages give three
        // rows.
        assertEquals(38, inmh.get(0).length);
        assertEquals("fee_id", inmh.get(0)[0]);
        assertEquals(3, inmh.size());
        // The two page rows come in no fixed order, so the row whose column 3 is Quux Topic is
        // found first and the other is taken as the plain page.
        String[] quux = inmh.get(1)[3].equals("Quux Topic") ? inmh.get(1) : inmh.get(2);
        String[] plain = quux == inmh.get(1) ? inmh.get(2) : inmh.get(1);
        assertEquals("http://learn.example/belroria_help/quux.html", quux[4]);
        // Column 35 holds keywords. For quux.html its meta keywords quux,topic appear with the
        // comma turned into a slash. For plain.html, which has no tag, the column is a path built
        // from its title.
        assertEquals("quux/topic", quux[35]);
        assertEquals("Belroria/Plain review lesson/Plain review/math lessons", plain[35]);

        List<String[]> activities = rows("nettrekker_activities.txt");
        assertEquals(2, activities.size());
        // The activity row has 2 in column 1, and its keywords column prefixes Belroria to the
        // index's keywords quux,play.
        assertEquals("2", activities.get(1)[1]);
        assertEquals("Belroria/quux/play", activities.get(1)[35]);

        String[] video = null;
        // Every video row is scanned. The video numbered 9999 must not appear, while the one
        // numbered key is kept for the checks below.
        for (String[] row : rows("nettrekker_video.txt")) {
            assertTrue(!row[3].equals("Quux Low Number"));
            if (row[3].equals("Quux Fractions")) {
                video = row;
            }
        }
        assertEquals("http://learn.example/video-help/pre-algebra/quux-section/quux-fractions?play=0", video[4]);
        // Column 1 must be a number above 2, column 34 must contain a fixed name, and column 35
        // joins the subject and title, each followed by video.
        assertTrue(Integer.parseInt(video[1]) > 2);
        assertTrue(video[34], video[34].contains("Casey Brandt"));
        assertEquals("Belroria/Pre-Algebra video/Quux Fractions video/math lessons", video[35]);
    }

    @Test
    public void activitiesAfterADeletedOneAreStillWritten() throws Exception {
        File dir = new File(BelroRiaProperties.getInstance().getTextIndexDirectory(), "activities");
        // Three documents, the last without a title field. The first is then deleted through an
        // IndexReader, so the index keeps a deleted slot at position 0.
        IndexWriter w = new IndexWriter(dir, new SnowballAnalyzer("English"), true);
        for (String title : new String[] { "Quux Gone", "Quux Kept", null }) {
            Document d = new Document();
            if (title != null)
                d.add(new Field("title", title, Field.Store.YES, Field.Index.TOKENIZED));
            d.add(new Field("name", "/activities/quux.html", Field.Store.YES, Field.Index.NO));
            d.add(new Field("keywords", "quux", Field.Store.YES, Field.Index.TOKENIZED));
            w.addDocument(d);
        }
        w.close();
        IndexReader r = IndexReader.open(dir.getPath());
        r.deleteDocument(0);
        r.close();

        // The export must skip the deleted document and still write both that follow it, giving a
        // header plus two rows.
        new NtSearchIndex().createIndexesActivities();
        List<String[]> rows = rows("nettrekker_activities.txt");
        assertEquals(3, rows.size());
        assertEquals("Quux Kept", rows.get(1)[3]);
        // one without a stored title is written whole, its title empty
        assertEquals(38, rows.get(2).length);
        assertEquals("", rows.get(2)[3]);
    }
}

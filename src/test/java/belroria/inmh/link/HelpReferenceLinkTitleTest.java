/*
 * Checks the titles stored in inmh_link for linked items that give none. Workbook keys look up
 * BOOK_TOC, activity and cmextra keys are formatted from the key itself, and video keys look up
 * TW_VIDEOS. Setup makes a table of contents and a video for a book code unique to the run. Each
 * test loads a one-link file through HelpReferenceLinks and reads the stored key=title pairs back.
 * The last test renders the link template the conversion tool reads.
 */
package belroria.inmh.link;

import static belroria.TestSettings.sql;
import static org.junit.Assert.assertEquals;

import belroria.BelroRiaProperties;
import belroria.TestSettings;
import belroria.util.VelocityTemplateFromStringManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sb.util.SbFile;

/** The titles the link loader stores for linked items that have none, by link type. */
public class HelpReferenceLinkTitleTest {

    static String book = "inmhl" + System.currentTimeMillis() % 100000000;
    /**
     * The base id is used for the three TOC rows (id, id+1, id+2) and as the video key.
     */
    static int id = 700000 + (int) (System.nanoTime() % 100000);

    @BeforeClass
    public static void toc() throws Exception {
        TestSettings.home();
        // chapter 3 with section 2 "Slopes" and section 5 "Exercises"; video 10<nnn> for a 3-digit key
        sql("insert into BOOK_TOC(ID,TEXTCODE,LEVEL,PARENT,TITLE_NUMBER,TITLE) values(?,?,2,0,3,'Lines')", id, book);
        sql("insert into BOOK_TOC(ID,TEXTCODE,LEVEL,PARENT,TITLE_NUMBER,TITLE) values(?,?,3,?,2,'Slopes')", id + 1, book, id);
        sql("insert into BOOK_TOC(ID,TEXTCODE,LEVEL,PARENT,TITLE_NUMBER,TITLE) values(?,?,3,?,5,'Exercises')", id + 2, book, id);
        // The video number is 10 followed by 900 + id % 100; for id % 100 = 42, the key 942 must
        // be padded to video 10942.
        sql("insert into TW_VIDEOS(vkey,parent_id,set_number,video_number,title) values(?,0,?,?,'Padded video')", id, id,
                Integer.parseInt("10" + (900 + id % 100)));
    }

    @AfterClass
    public static void clean() throws Exception {
        sql("delete from inmh_link where file like ?", book + "/%");
        sql("delete from BOOK_TOC where TEXTCODE = ?", book);
        sql("delete from TW_VIDEOS where vkey = ?", id);
    }

    /**
     * Loads a links file whose single link is <type>.html, holding the given items. It then
     * returns that file's rows of this type as key=title in key order, which the asserts compare
     * as a list string.
     */
    static List<String> load(String type, String items) throws Exception {
        HelpReferenceLinks.parseXml("<help-reference-links type='" + type + "' fileBase='" + book + "'>"
                + "<help-reference-link file='" + type + ".html'>" + items + "</help-reference-link>"
                + "</help-reference-links>").processLinks();
        List<String> rows = new ArrayList<String>();
        try (Connection c = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
                PreparedStatement ps = c.prepareStatement(
                        "select link_key, link_title from inmh_link where file = ? and link_type = ? order by link_key")) {
            ps.setString(1, book + "/" + type + ".html");
            ps.setString(2, type);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                rows.add(rs.getString(1) + "=" + rs.getString(2));
        }
        return rows;
    }

    @Test
    public void workbookTitlesComeFromTheBookTocWithExercisesNamedByTheirChapter() throws Exception {
        // Key book_3_2.1 takes section 2 of chapter 3, titled Slopes. Key book_3_5 points at
        // section 5, Exercises, and is stored under the chapter title Lines.
        assertEquals("[" + book + "_3_2.1=Slopes, " + book + "_3_5=Lines]",
                load("workbook", "<linked-item key='" + book + "_3_2.1'/><linked-item key='" + book + "_3_5'/>").toString());
    }

    @Test
    public void activityAndExtraPracticeTitlesAreMadeFromTheKey() throws Exception {
        // An activity becomes Math Game: plus its key; a cmextra key gives Problem plus the number
        // after the double underscore.
        assertEquals("[tangram=Math Game: tangram]", load("activity", "<linked-item key='tangram'/>").toString());
        assertEquals("[" + book + "_3_2__14=Problem 14]", load("cmextra", "<linked-item key='" + book + "_3_2__14'/>").toString());
    }

    @Test
    public void videoTitlesComeFromTheVideosAThreeDigitKeyIsPaddedAndUnknownOnesAreLeftOut() throws Exception {
        // The three-digit key finds the padded video and 99 keeps its given title. Key 98, with no
        // video and no title, and the empty key are not stored.
        String key = "" + (900 + id % 100);
        assertEquals("[10" + key + "=Padded video, 99=Given]", load("video",
                "<linked-item key='" + key + "'/><linked-item key='99' title='Given'/><linked-item key='98'/><linked-item key=''/>")
                .toString());
    }

    /** RawToXml reads its template from the checkout under its home folder */
    @Test
    public void theTemplateOfRawToXmlInTheCheckoutWritesALinkWithItsTrimmedKeys() throws Exception {
        // Splitting on commas leaves a leading space in " k2", which the output shows trimmed.
        // Whitespace around newlines is stripped before comparing, and the template path is
        // relative to the working directory.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("file", "a.html");
        map.put("keys", "k1, k2".split(","));
        String xml = VelocityTemplateFromStringManager.getInstance().processTemplate(
                new SbFile("src/java/belroria/inmh/link/HelpReferenceLink.vm").readFileIn().toString("\n"), map);
        assertEquals("<help-reference-link file=\"a.html\"><linked-item key=\"k1\"/><linked-item key=\"k2\"/></help-reference-link>",
                xml.replaceAll("\\s*\n\\s*", "").trim());
    }
}

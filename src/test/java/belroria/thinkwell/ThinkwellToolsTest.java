/*
 * Tests the import of hm_videos rows by ThinkwellParser.parseHmFile into a TW_TOC tree and
 * TW_VIDEOS rows, and the lookup in VideoMapManager. Each query result is flattened by rows() into
 * one string and compared whole. The cleanup runs both before and after the import test so the
 * fixed key ranges start empty.
 */
package belroria.thinkwell;

import static org.junit.Assert.assertEquals;

import belroria.BelroRiaProperties;
import belroria.TestSettings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The import of hm_videos into TW_TOC and TW_VIDEOS (whose first keys the importer fixes at 721 and
 * 1907), and the lookup in the shipped video map.
 */
public class ThinkwellToolsTest {

    @BeforeClass
    public static void settings() throws Exception {
        TestSettings.home();
    }

    @After
    public void clean() throws Exception {
        VideoTestData.sql("delete from hm_videos");
        VideoTestData.sql("delete from TW_TOC where id between 721 and 730");
        VideoTestData.sql("delete from TW_VIDEOS where vkey between 1907 and 1916");
    }

    @Test
    public void theImportAddsEachTitleOnceUnderItsParent() throws Exception {
        // Clearing first stops rows left by an earlier run from shifting the ids the importer
        // hands out.
        clean();
        // Rows 4980 and 4981 share a path and a title, so only one "Defining Sine" video is
        // expected. Row 4983 has an empty subject, and none of its titles appear in the result.
        String[][] rows = { { "4980", "Trig", "Triangles", "Sine", "Defining Sine" },
                { "4981", "Trig", "Triangles", "Sine", "Defining Sine" },
                { "4982", "Trig", "Triangles", "Tangent", "Defining Tangent" },
                { "4983", "", "Skipped", "Skipped", "Skipped" } };
        for (String[] r : rows)
            VideoTestData.sql("insert into hm_videos(v, subject, l1, l2, l3) values(?,?,?,?,?)", (Object[]) r);

        ThinkwellParser.parseHmFile();

        // Trig becomes level 1 with id 721 and parent 0, Triangles becomes 722 under 721, and Sine
        // (723) and Tangent (724) both sit under 722, so a shared parent is added only once.
        assertEquals("721|1|Trig|0|Trig, 722|2|Trig|721|Triangles, "
                + "723|3|Trig|722|Sine, 724|3|Trig|722|Tangent",
                rows("select id, level, subject, parent_id, title from TW_TOC where id between 721 and 730 order by id"));
        // Video 1907 is under Sine (723) and keeps 4980, the first of the duplicate rows; 1908 is
        // under Tangent (724).
        assertEquals("1907|723|4980|4980|Defining Sine, 1908|724|4982|4982|Defining Tangent",
                rows("select vkey, parent_id, set_number, video_number, title from TW_VIDEOS "
                        + "where vkey between 1907 and 1916 order by vkey"));
    }

    @Test
    public void theVideoMapListsTheFilesOfAVideoNumber() throws Exception {
        VideoMapManager map = VideoMapManager.getNewInstance();
        // Video 101 maps to two files, and an unknown number gives an empty array rather than
        // null.
        assertEquals("[101_1, 102_2]", Arrays.toString(map.lookup("101")));
        assertEquals("[]", Arrays.toString(map.lookup("999999")));
    }

    /**
     * Joins the columns of a row with "|" and the rows with ", ", so a result reads like
     * "721|1|Trig|0|Trig, 722|...". The connection is closed in finally even when the query fails.
     */
    static String rows(String sql) throws Exception {
        Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
        try {
            ResultSet rs = conn.createStatement().executeQuery(sql);
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                if (sb.length() > 0)
                    sb.append(", ");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
            }
            return sb.toString();
        } finally {
            conn.close();
        }
    }
}

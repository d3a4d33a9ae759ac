package belroria.thinkwell;

import belroria.TestSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * TW_TOC, TW_VIDEOS and TW_SAMPLES rows made for one test class, with keys (600000 and up) and a
 * word of letters of their own, and their removal.
 */
public class VideoTestData {
    public final int base = 600000 + (int) (Math.abs(System.nanoTime()) % 9000) * 10;
    /** a word of letters only, unique to this data, for titles and searches */
    public final String word;
    private int next = 0;
    private final List<Integer> tocIds = new ArrayList<Integer>();
    private final List<Integer> vkeys = new ArrayList<Integer>();

    public VideoTestData() {
        String w = "";
        for (int n = base; n > 0; n /= 26)
            w += (char) ('a' + n % 26);
        word = "zq" + w;
    }

    /** adds a TW_TOC row and returns its id */
    public int toc(int level, String subject, int parentId, String title) throws Exception {
        int id = base + next++;
        sql("insert into TW_TOC(id, level, subject, parent_id, title, hm_subject) values(?,?,?,?,?,?)", id, level,
                subject, parentId, title, subject);
        tocIds.add(id);
        return id;
    }

    /** adds a TW_VIDEOS row and returns its vkey */
    public int video(int parentId, int setNumber, int videoNumber, String title, int online) throws Exception {
        int vkey = base + next++;
        sql("insert into TW_VIDEOS(vkey, parent_id, set_number, video_number, title, online, runtime) values(?,?,?,?,?,?,?)",
                vkey, parentId, setNumber, videoNumber, title, online, "3:21");
        vkeys.add(vkey);
        return vkey;
    }

    /** makes the video a sample */
    public void sample(int vkey) throws Exception {
        sql("insert into TW_SAMPLES(sid, vkey) values(?,?)", vkey, vkey);
    }

    public void clean() throws Exception {
        for (int id : tocIds)
            sql("delete from TW_TOC where id = ?", id);
        for (int vkey : vkeys) {
            sql("delete from TW_VIDEOS where vkey = ?", vkey);
            sql("delete from TW_SAMPLES where sid = ?", vkey);
        }
    }

    public static void sql(String sql, Object... values) throws Exception {
        TestSettings.sql(sql, values);
    }
}

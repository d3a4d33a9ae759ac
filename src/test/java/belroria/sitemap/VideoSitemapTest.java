/*
 * Builds a subject, chapter, group and one video through VideoTestData, then runs
 * VideoSitemapGenerator on the templates under src/main/resources. It checks the XML site map
 * entry and the URL map line written for that video. It also checks that VideoUrlMap maps the
 * video's path to its number and back. The expected path in loc shows how titles become path
 * segments.
 */
package belroria.sitemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import belroria.TestSettings;
import belroria.flusher.BelroriaFlusher;
import belroria.thinkwell.VideoTestData;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The video site map and URL map written from the shipped templates, and the map of video URLs
 * to numbers both ways, on a subject made for the test whose titles hold markup, entities and dashes.
 */
public class VideoSitemapTest {
    static VideoTestData data = new VideoTestData();
    /**
     * loc is the expected path without "/video-help/"; number is the video's number, taken from
     * data.base.
     */
    static String loc;
    static int number;

    @BeforeClass
    public static void load() throws Exception {
        TestSettings.home();
        String subject = "Sitemap " + data.word;
        int s = data.toc(1, subject, 0, subject);
        // The chapter title "Ratios - Part 1" becomes "ratios--part-1". The video title drops its
        // tags, entity and "&" to become "mobius-strip-tape-loop".
        int c = data.toc(2, subject, s, "Ratios - Part 1");
        int g = data.toc(3, subject, c, "Any group");
        number = data.base;
        data.video(g, number, number, "M&ouml;bius <b>Strip</b> & Tape-Loop", 1);
        loc = "sitemap-" + data.word + "/ratios--part-1/mobius-strip-tape-loop";
        // The flush runs after the rows are added and before any test reads them.
        BelroriaFlusher.getInstance().flushAll();
    }

    @AfterClass
    public static void clean() throws Exception {
        data.clean();
    }

    @Test
    public void theSiteMapAndUrlMapAreWrittenFromTheirTemplates() throws Exception {
        File dir = TestSettings.home();
        String templates = "src/main/resources/belroria/sitemap/";
        File sitemap = new File(dir, "sitemap_video.xml"), urlmap = new File(dir, "video-urlmap.inc");
        File velocityLog = new File("velocity.log");
        // velocity.log is deleted afterwards only when this run created it.
        boolean hadLog = velocityLog.exists();

        VideoSitemapGenerator vsg = new VideoSitemapGenerator();
        // All four file arguments and the host name are given; the host name prefixes every URL in
        // the site map.
        vsg.loadArgs(new String[] { "-sitemap-template=" + templates + "video-sitemap-template.vm",
                "-sitemap=" + sitemap, "-urlmap-template=" + templates + "video-urlmap-template.vm",
                "-urlmap=" + urlmap, "-hostname=videos.test" });
        vsg.init();
        vsg.create();
        if (!hadLog)
            velocityLog.delete();

        String xml = new String(Files.readAllBytes(sitemap.toPath()), "UTF-8");
        // In the title, the entity becomes a numeric reference (&#246;), tags are removed and "&"
        // is escaped.
        assertTrue(xml, xml.contains("<loc>http://videos.test/video-help/" + loc + "</loc>\n    <video:video>\n"
                + "      <video:thumbnail_loc>http://videos.test/images/videos/presenter-thumb.gif</video:thumbnail_loc>\n"
                + "      <video:title>M&#246;bius Strip &amp; Tape-Loop</video:title>"));
        String map = new String(Files.readAllBytes(urlmap.toPath()), "UTF-8");
        // Each URL map line holds a path, a space and the video number.
        assertTrue(map, map.contains("\n/video-help/" + loc + " " + number + "\n"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void theGeneratorWantsAllFourFiles() throws Exception {
        // Only the two output files are given, without the templates, and loadArgs refuses that.
        new VideoSitemapGenerator().loadArgs(new String[] { "-sitemap=a.xml", "-urlmap=b.inc" });
    }

    @Test
    public void aVideoUrlMapsToItsNumberAndBack() throws Exception {
        assertEquals("" + number, VideoUrlMap.getVideoUrlMap().get("/" + loc));
        assertEquals("/" + loc, VideoUrlMap.getVideoUrlForNum("" + number));
        // A number with no video maps to null.
        assertNull(VideoUrlMap.getVideoUrlForNum("-1"));
    }
}

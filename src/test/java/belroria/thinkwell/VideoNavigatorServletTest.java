/*
 * Calls VideoNavigatorServlet.doGet with proxy request and response objects and checks the
 * videoGroup attribute it sets and the page it forwards to. The data is a subject, section and
 * group tree made by VideoTestData, with one online sample video and one offline video. load also
 * rewrites the video index and calls BelroriaFlusher.flushAll before any test runs, so the servlet
 * can find the new rows and the search can find the unique word. navigate resets the recorded
 * attributes and forward path on each call, so each assertion sees only the outcome of that call.
 */
package belroria.thinkwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belroria.TestSettings;
import belroria.flusher.BelroriaFlusher;
import belroria.search.HMVideoIndexWriterImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The navigator's answer for each type, on a subject/section/group made for the test: the
 * videoGroup it hands on and the page it forwards to.
 */
public class VideoNavigatorServletTest {
    /**
     * The data is static, so every test shares the same keys and word and they are removed once in
     * clean.
     */
    static VideoTestData data = new VideoTestData();
    static String subject, section, group, title;
    static int number;

    @BeforeClass
    public static void load() throws Exception {
        TestSettings.home();
        // Each title carries data.word, which keeps it unique in the database and searchable.
        subject = "Navigator " + data.word;
        section = "Limits " + data.word;
        group = "Asymptotes " + data.word;
        title = "Horizontal Asymptotes " + data.word;
        number = data.base;
        // The ids chain the tree: the subject is level 1 with parent 0, the section is level 2
        // under it, and the group is level 3 under the section.
        int s = data.toc(1, subject, 0, subject);
        int c = data.toc(2, subject, s, section);
        int g = data.toc(3, subject, c, group);
        // The online video has the set number and video number both equal to base. The offline one
        // uses number+1, so any title list that shows only the first proves offline videos are
        // left out.
        int vkey = data.video(g, number, number, title, 1);
        data.video(g, number + 1, number + 1, "Vertical Asymptotes " + data.word, 0);
        // Marking this video as a sample is what the samples test looks for.
        data.sample(vkey);
        new HMVideoIndexWriterImpl().writeIndex();
        BelroriaFlusher.getInstance().flushAll();
    }

    @AfterClass
    public static void clean() throws Exception {
        data.clean();
    }

    String forwardedTo;
    Map<String, Object> attributes;

    /**
     * The params come as name/value pairs; an odd count would fail at params[i + 1].
     */
    VideoGroup navigate(String servletPath, final String pathInfo, String... params) throws Exception {
        final Map<String, String> p = new HashMap<String, String>();
        for (int i = 0; i < params.length; i += 2)
            p.put(params[i], params[i + 1]);
        final String path = servletPath;
        attributes = new HashMap<String, Object>();
        forwardedTo = null;
        // The dispatcher's forward does nothing, so no page is rendered and only the requested
        // path is recorded.
        final RequestDispatcher dispatcher = TestSettings.proxy(RequestDispatcher.class, (x, m, a) -> null);
        HttpServletRequest request = TestSettings.proxy(HttpServletRequest.class, (x, m, a) -> {
            switch (m.getName()) {
            case "getServletPath": return path;
            case "getPathInfo": return pathInfo;
            case "getParameter": return p.get(a[0]);
            case "setAttribute": attributes.put((String) a[0], a[1]); return null;
            case "getAttribute": return attributes.get(a[0]);
            // Records the path the servlet asks to forward to.
            case "getRequestDispatcher": forwardedTo = (String) a[0]; return dispatcher;
            default: return null;
            }
        });
        new VideoNavigatorServlet().doGet(request,
                TestSettings.proxy(HttpServletResponse.class, (x, m, a) -> null));
        // This is null if the servlet set no videoGroup.
        return (VideoGroup) attributes.get("videoGroup");
    }

    static List<String> titles(VideoGroup g) {
        List<String> l = new ArrayList<String>();
        for (VideoSet vs : g.getVideoSets())
            l.add(vs.getTitle());
        return l;
    }

    @Test
    public void level2ShowsTheOnlineSetsOfTheGroupAndFailsWithoutOne() throws Exception {
        // Subject, section and group are sent without a type; the group's online sets are listed
        // under the group and section titles.
        VideoGroup g = navigate("/video_navigator", null, "subject", subject, "section", section, "group", group);
        assertEquals("/videos/video_navigator.jsp", forwardedTo);
        assertEquals(group, g.getGroupTitle());
        assertEquals(section, g.getSectionTitle());
        assertEquals("[" + title + "]", titles(g).toString());
        // The single video is in a subject other than Calculus or Pre-Algebra, so its parts string
        // is just the video number (the rule VideoSetTest checks).
        assertEquals(String.valueOf(number), g.getVideoSets().get(0).getVideoParts());

        // An unknown group, a level_2 request without a group, and an unknown type must each end
        // in a ServletException.
        for (String[] bad : new String[][] { { "subject", subject, "section", section, "group", "no group" },
                { "type", "level_2", "subject", subject, "section", section }, { "type", "rewind" } }) {
            try {
                navigate("/video_navigator", null, bad);
                fail("no ServletException for " + java.util.Arrays.toString(bad));
            } catch (ServletException expected) {
            }
        }
    }

    @Test
    public void viewShowsTheVideoByNumberOrByItsUrlAndInThePopupWithoutPlaying() throws Exception {
        // Viewing by number makes the group title the video's own title.
        VideoGroup g = navigate("/video_navigator", null, "type", "view", "video", "" + number);
        assertEquals("/videos/video_navigator.jsp", forwardedTo);
        assertEquals(subject, g.getSubject());
        assertEquals(title, g.getGroupTitle());
        assertEquals("[" + title + "]", titles(g).toString());

        // The address form uses each title lowercased with spaces as hyphens, for example
        // "Navigator zq..." becomes "navigator-zq...". It is sent as pathInfo under the
        // /video-help servlet path.
        String path = ("/navigator-" + data.word + "/limits-" + data.word + "/horizontal-asymptotes-" + data.word);
        g = navigate("/video-help", path);
        assertEquals(title, g.getGroupTitle());

        // With popup=true the servlet forwards to the popup page and sets play to "0".
        g = navigate("/video_navigator", null, "type", "view", "video", "" + number, "popup", "true");
        assertEquals("/videos/video_navigator_popup.jsp", forwardedTo);
        assertEquals("0", attributes.get("play"));
        assertEquals(title, g.getGroupTitle());
    }

    @Test
    public void samplesListTheSampleVideos() throws Exception {
        VideoGroup g = navigate("/video_navigator", null, "type", "samples");
        // The check uses contains because the database may hold other samples besides this one.
        assertTrue(titles(g).toString(), titles(g).contains(title));
    }

    @Test
    public void searchFindsTheOnlineVideosOnce() throws Exception {
        // Both videos carry the word, but only the online title is expected, and only once.
        VideoGroup g = navigate("/video_navigator", null, "search", data.word);
        assertTrue(g.isSearchResults());
        assertEquals("Videos matching search: " + data.word, g.getGroupTitle());
        assertEquals("[" + title + "]", titles(g).toString());
        assertEquals(subject, g.getVideoSets().get(0).getSubject());
    }
}

/*
 * load adds a subject, section, group and one online video. It then replaces the shared
 * BelroRiaProperties with one whose web base is a folder in the test home, and clean goes back to
 * the default instance. The test runs writeMainIndex and then writeStaticFiles for the subject. It
 * reads back each file, whose text is the URL the writer fetched, which shows both the page
 * requested and the file it was saved to.
 */
package belroria.thinkwell;

import static org.junit.Assert.assertEquals;

import belroria.BelroRiaProperties;
import belroria.TestSettings;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * VideoStaticWriter saves the site's video pages of a subject made for the test as static files.
 * The site it reads (http://localhost:8080) is reached through the JVM's HTTP proxy settings,
 * which point at a server of the test that answers each page with its own address.
 */
public class VideoStaticWriterTest {
    static VideoTestData data = new VideoTestData();
    static String subject;

    @BeforeClass
    public static void load() throws Exception {
        File home = TestSettings.home();
        subject = "Static " + data.word;
        int s = data.toc(1, subject, 0, subject);
        // The colon, space and apostrophe test how titles become paths: "Section: One" becomes
        // section_one and "Group's Two" becomes groupstwo.
        int c = data.toc(2, subject, s, "Section: One");
        int g = data.toc(3, subject, c, "Group's Two");
        data.video(g, data.base, data.base, "Video " + data.word, 1);

        File props = new File(home, "videos.properties");
        TestSettings.write(props, "BelroRiaWebBase=" + new File(home, "web").getPath() + "\n");
        // Replaces the shared properties instance with one read from this file, so the writer
        // saves under home/web.
        BelroRiaProperties.getNewInstance(props.getPath());
    }

    @AfterClass
    public static void clean() throws Exception {
        BelroRiaProperties.getNewInstance();
        data.clean();
    }

    @Test
    public void theSubjectSectionGroupIndexAndSamplePagesAreWritten() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The URI is decoded so the expected URLs can show plain spaces, colons and
            // apostrophes.
            byte[] page = ("page " + URLDecoder.decode(exchange.getRequestURI().toString(), "UTF-8")).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        // Emptying nonProxyHosts stops localhost from bypassing the proxy, so the writer's
        // requests reach this server.
        System.setProperty("http.nonProxyHosts", "");
        try {
            new VideoStaticWriter().writeMainIndex();
            new VideoStaticWriter(subject).writeStaticFiles();
        } finally {
            // The proxy properties are cleared in finally, so they are removed even if the writer
            // throws.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            server.stop(0);
        }

        File dir = new File(BelroRiaProperties.getInstance().getBelroRiaWebBase(), "help/videos");
        String site = "page http://localhost:8080";
        assertEquals(site + "/videos/index.jsp", read(new File(dir, "index.html")));
        assertEquals(site + "/videos/index_college.jsp", read(new File(dir, "index-college.html")));
        assertEquals(site + "/video_navigator?type=samples", read(new File(dir, "samples.html")));
        // The subject folder name is the subject lowercased with the space removed: "Static zq..."
        // becomes "static" followed by the word.
        File subjectDir = new File(dir, "static" + data.word);
        assertEquals(site + "/videos/video_section_template.jsp?subject=" + subject,
                read(new File(subjectDir, "index.html")));
        assertEquals(site + "/videos/video_group_template.jsp?subject=" + subject + "&section=Section: One",
                read(new File(subjectDir, "section_one/index.html")));
        assertEquals(site + "/video_navigator?subject=" + subject + "&section=Section: One&group=Group's Two",
                read(new File(subjectDir, "section_one/groupstwo.html")));
        // The subject folder holds exactly index.html and the section_one folder.
        assertEquals(2, subjectDir.list().length);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8").trim();
    }
}

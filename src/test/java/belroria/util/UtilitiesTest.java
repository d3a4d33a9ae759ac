/*
 * Runs the small util/ tools the way their callers or mains run them. Each tool works on files it
 * creates under the test home folder, or on database rows keyed uniquely with key. Files are
 * written with TestSettings.write and read back as UTF-8 through read. Database results are
 * checked through the tools' own getters and through UtilTestData.value. The settings method must
 * run first, since it sets home for every test.
 */
package belroria.util;

import static belroria.util.UtilTestData.key;
import static belroria.util.UtilTestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belroria.TestSettings;
import belroria.util.config.ConfigPropertyDao;
import belroria.util.sitemap.SiteMapGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The small tools and helpers of util/, each run as its caller or main runs it. */
public class UtilitiesTest {
	/**
	 * The test home folder from TestSettings.home(), set once before any test runs.
	 */
	static File home;

	@BeforeClass
	public static void settings() throws Exception {
		home = TestSettings.home();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void breakUpPagesSplitsEachYahooPageIntoHeadAndBody() throws Exception {
		// The last folder name is the only one BreakUpPages accepts; the second half of the test
		// shows that a folder under any other name is refused.
		File dir = new File(home, key("pages") + "/yahoo");
		new File(dir, "ch1").mkdirs();
		File page = new File(dir, "ch1/index.html");
		TestSettings.write(page, "<html>\n<head>\n<title>Chapter 1</title>\n</head>\n<body bgcolor=\"white\">\n<h1>One</h1>\n</body>\n</html>\n");
		new BreakUpPages(dir.getPath());
		// The page is replaced by two snippet files: the inner content of its head and of its
		// body, compared after trimming.
		assertFalse(page.exists());
		assertEquals("<title>Chapter 1</title>", read(new File(dir, "ch1/index_head.snip")).trim());
		assertEquals("<h1>One</h1>", read(new File(dir, "ch1/index_body.snip")).trim());
		try {
			new BreakUpPages(new File(home, "ch1").getPath());
			fail("only a yahoo folder");
		} catch (Exception e) {
			assertEquals("Only for yahoo files", e.getMessage());
		}
	}

	@Test
	public void theTemplateProcessorMergesTheFragmentIntoTheTemplate() throws Exception {
		File dir = new File(home, key("vel"));
		dir.mkdirs();
		// $content is the token named in the arguments; $other must come through untouched.
		TestSettings.write(new File(dir, "t.html"), "<body>$content $other</body>");
		TestSettings.write(new File(dir, "f.html"), "<p>#if(true)merged#end</p>");
		File out = new File(dir, "out.html");
		VelocityTemplateFromStringProcessor.main(new String[] { "-template.file=" + dir + "/t.html", "-token.name=content",
				"-fragment.file=" + dir + "/f.html", "-output.file=" + out });
		String nl = System.getProperty("line.separator");
		// The fragment is inserted as plain text, so its #if directive is not run. A line
		// separator follows the fragment and ends the file, so the expectation uses line.separator
		// to hold on any platform.
		assertEquals("<body><p>#if(true)merged#end</p>" + nl + " $other</body>" + nl, read(out));
		try {
			// Without the template, fragment and output files, main throws IllegalStateException
			// with this exact message.
			VelocityTemplateFromStringProcessor.main(new String[] { "-token.name=content" });
			fail("arguments missing");
		} catch (IllegalStateException e) {
			assertEquals("one or more req'd parms is missing", e.getMessage());
		}
	}

	@Test
	public void configPropertiesAreInsertedUpdatedAndDeleted() throws Exception {
		String k = key("cfg");
		ConfigPropertyDao dao = new ConfigPropertyDao();
		assertNull(dao.getValueForKey(k));
		dao.setValueForKey(k, "one");
		assertEquals("one", dao.getValueForKey(k));
		dao.setValueForKey(k, "two");
		assertEquals("two", dao.getValueForKey(k));
		// Clearing the key to null and then setting a new value still leaves a single row, which
		// the count below checks.
		dao.setValueForKey(k, null);
		dao.setValueForKey(k, "three");
		assertEquals("three", dao.getValueForKey(k));
		assertEquals("1", value("select count(*) from config_properties where config_key = ?", k));
		dao.deleteForKey(k);
		assertNull(dao.getValueForKey(k));
	}

	@Test
	public void jsonizerWritesCompactJson() throws Exception {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("name", "Ann");
		data.put("books", Arrays.asList("sample"));
		// LinkedHashMap keeps insertion order, so the keys appear in a fixed order in the compact
		// JSON, which has no spaces.
		assertEquals("{\"name\":\"Ann\",\"books\":[\"sample\"]}", Jsonizer.toJson(data));
	}

	@Test
	public void theContentExtractorReturnsTheContentDivWithItsLinksRewritten() throws Exception {
		// Only the hm_content div is returned, and the nav div is dropped. The relative image gets
		// the "help/images/" prefix, while the absolute image is unchanged. The relative link
		// becomes a doLoadResource call under topics/, the absolute link becomes window.open, and
		// "#" is left alone.
		String html = new HmContentExtractor().extractContent("<html><body><div id=\"nav\"><a href=\"x.html\">x</a></div>"
				+ "<div id=\"hm_content\"><img src=\"fig1.gif\"><img src=\"/img/logo.gif\"><a href=\"fractions.html\">f</a>"
				+ "<a href=\"/about.html\">a</a><a href=\"#\">top</a></div></body></html>", "help/images");
		assertEquals("<div id=\"hm_content\"><img src=\"help/images/fig1.gif\"><img src=\"/img/logo.gif\">"
				+ "<a href=\"#\" onclick=\"doLoadResource('review','topics/fractions.html')\">f</a>"
				+ "<a href=\"#\" onclick=\"window.open('/about.html')\">a</a><a href=\"#\">top</a></div>", html);
		try {
			// A page with no content div makes extractContent throw a ParserException.
			new HmContentExtractor().extractContent("<html><body><div id=\"nav\">x</div></body></html>", "help/images");
			fail("a page without a content div");
		} catch (org.htmlparser.util.ParserException expected) {
		}
	}

	@Test
	public void theTestIdGeneratorDrawsEveryListedSolutionUpToTheHighestId() throws Exception {
		String last = key("tid");
		// The new row takes an id one above the current maximum, so it is the highest id; its
		// unique PROBLEMINDEX is what the loop looks for.
		UtilTestData.sql("insert into TEST_IDS(id, PROBLEMINDEX) select max(id) + 1, ? from TEST_IDS", last);
		try {
			Set<String> drawn = new HashSet<String>();
			// The loop stops as soon as the new index is drawn, and 200 draws bound how long the
			// test can take.
			for (int i = 0; i < 200 && !drawn.contains(last); i++)
				drawn.add(TestIdGenerator.getInstance().getProblemIndex());
			assertTrue(drawn.toString(), drawn.contains(last));
		} finally {
			UtilTestData.sql("delete from TEST_IDS where PROBLEMINDEX = ?", last);
		}
	}

	@Test
	public void theSiteMapGeneratorListsEachPageWithItsTitleAndDescription() throws Exception {
		File dir = new File(home, key("map"));
		new File(dir, "help").mkdirs();
		TestSettings.write(new File(dir, "help/linear.html"), "<html><head><title>Linear Equations</title>"
				+ "<meta name=\"description\" content=\"Solving step by step\"></head><body>x</body></html>");
		TestSettings.write(new File(dir, "notes.txt"), "<title>Not a page</title>");
		// addToSiteMap prints its results, so System.out is swapped for a buffer and restored in
		// finally even if the call throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			new SiteMapGenerator().addToSiteMap(dir);
		} finally {
			System.setOut(stdout);
		}
		String text = out.toString();
		// The HTML page is listed with its title and meta description, and the title inside the
		// .txt file must not appear.
		assertTrue(text, text.contains("linear.html\nTitle: Linear Equations\nDesc: Solving step by step"));
		assertFalse(text, text.contains("Not a page"));
	}
}

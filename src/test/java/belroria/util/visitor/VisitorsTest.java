/*
 * Runs the mains of the two link rewriters on a fresh folder and compares each file's text
 * afterwards. The files sit at depths zero, one and two. folder() gives each test its own uniquely
 * keyed tree with sub/deeper already made.
 */
package belroria.util.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import belroria.TestSettings;
import belroria.util.UtilTestData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The page rewriters, run on a folder as their mains do. */
public class VisitorsTest {

	static File folder() throws Exception {
		File dir = new File(TestSettings.home(), UtilTestData.key("visit"));
		new File(dir, "sub/deeper").mkdirs();
		return dir;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void absoluteLinksBecomeRelativeToTheFilesDepth() throws Exception {
		File dir = folder();
		// The page mixes double and single quotes and spaces around "=", all of which the rewrite
		// must handle.
		String page = "<link href=\"/css/site.css\"><script src = \"/js/a.js\"></script><img src='/i/x.gif'><a href= '/about.html'>";
		TestSettings.write(new File(dir, "top.html"), page);
		TestSettings.write(new File(dir, "sub/deeper/page.jsp"), page);
		TestSettings.write(new File(dir, "sub/menu.js"), "document.write(\"<a href=\\\"/login.html\\\">\");");
		TestSettings.write(new File(dir, "sub/notes.txt"), "<a href=\"/kept.html\">");

		HtmlAbsoluteToRelative.main(new String[] { dir.getPath() });

		// At the top level the leading slash is simply dropped; two levels down each link gets
		// "../../".
		assertEquals("<link href=\"css/site.css\"><script src = \"js/a.js\"></script><img src='i/x.gif'><a href= 'about.html'>",
				read(new File(dir, "top.html")));
		assertEquals("<link href=\"../../css/site.css\"><script src = \"../../js/a.js\"></script><img src='../../i/x.gif'><a href= '../../about.html'>",
				read(new File(dir, "sub/deeper/page.jsp")));
		// The .js file one level down gets "../", even inside escaped quotes; the .txt file is
		// left unchanged.
		assertEquals("document.write(\"<a href=\\\"../login.html\\\">\");", read(new File(dir, "sub/menu.js")));
		assertEquals("<a href=\"/kept.html\">", read(new File(dir, "sub/notes.txt")));
	}

	@Test
	public void sitePathsDirectlyAfterTheEqualsSignBecomeAbsoluteLinks() throws Exception {
		File dir = folder();
		// Only some site paths are expected to change: the link with a space after "=" and
		// other.html must stay as they are, and the #faq fragment must survive.
		TestSettings.write(new File(dir, "sub/deeper/index.html"), "<a href=\"/about.html\">a</a><a href='/pressroom/2009.html'>p</a>"
				+ "<a href=\"/support.html#faq\">s</a><a href= \"/terms_of_use.html\">t</a><a href=\"/other.html\">o</a>");

		HtmlLinkReplace.main(new String[] { dir.getPath() });

		String html = read(new File(dir, "sub/deeper/index.html"));
		assertEquals("<a href=\"http://tutor-site.example/about.html\">a</a><a href='http://tutor-site.example/pressroom/2009.html'>p</a>"
				+ "<a href=\"http://tutor-site.example/support.html#faq\">s</a><a href= \"/terms_of_use.html\">t</a><a href=\"/other.html\">o</a>",
				html);
		// This rewrite makes links absolute, so no "../" may appear.
		assertTrue(html.indexOf("../") < 0);
	}
}

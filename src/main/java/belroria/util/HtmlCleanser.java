package belroria.util;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Cleans an HTML fragment (e.g. a problem statement) down to plain markup: scripts, event
 * handlers, styles and unknown tags are dropped, text and the basic text, table and image tags
 * stay. Relative links are kept as they are.
 */
public class HtmlCleanser {
	private static HtmlCleanser __instance;

	Safelist _safelist;

	/** Return instance. */
	static public HtmlCleanser getInstance() {
		if (__instance == null) {
			__instance = new HtmlCleanser();
		}
		return __instance;
	}

	protected HtmlCleanser() {
		_safelist = Safelist.relaxed().preserveRelativeLinks(true);
	}

	/** Returns the cleansed fragment; null gives "". */
	public String cleanseHtml(String html) {
		if (html == null) {
			return "";
		}
		return Jsoup.clean(html, "http://localhost/", _safelist);
	}
}

/*
 * Checks BelroRiaTokenReplacements.doReplacements, which replaces <belroria:token=.../> markers in
 * text with img tags and records mouse-over texts in a SolutionResources. The token maps are the
 * copies SolutionTestData.home puts in the test home, flushing the replacement cache, so
 * settings() must run first. Each test builds its own SolutionResources, because it collects the
 * mouse-overs of every call made with it.
 */
package belroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import belroria.solution.SolutionResources;

import org.junit.BeforeClass;
import org.junit.Test;

public class BelroRiaTokenReplacementsTest {

    @BeforeClass
    public static void settings() throws Exception {
        SolutionTestData.home();
    }

    @Test
    public void tokensBecomeImagesWithTheirMouseOvers() throws Exception {
        SolutionResources res = new SolutionResources();
        // The first pi marker has no align and must get baseline; the second asks for middle.
        String html = BelroRiaTokenReplacements.doReplacements(res,
                "a <belroria:token=piSign/> b <belroria:token=piSign align=middle/> c <belroria:token=gammaSign/>");

        // Ids are matched with \d+ because their numbers are generated; pi's onMouseOver passes
        // index 0, its place among res's mouse-overs, while gamma's image has no handlers.
        assertTrue(html, html.matches("a <img id='token_\\d+' class='text-bottom' src='/images/specialchars/pi.gif' align='baseline'  "
                + "onMouseOut='return parent.doMouseOut\\(\\)' onMouseOver='return parent.doMouseOver\\(\"token_\\d+\",0\\)'>"
                + " b <img .*pi.gif' align='middle' .*> c <img id='token_\\d+' class='text-bottom' src='/images/specialchars/gamma.gif' align='baseline' >"));
        // pi has a mouse-over text (registered once), gamma has none
        assertEquals(1, res.getMouseOvers().length);
        // The single entry belongs to pi even though pi was replaced twice.
        assertTrue(res.getMouseOvers()[0].getMouseOver().contains("ratio of a circle"));
    }

    @Test
    public void unknownAndBrokenTokens() throws Exception {
        SolutionResources res = new SolutionResources();
        // The unknown token turns into nothing, leaving both spaces around it, while nonbreakSpace
        // becomes the &nbsp; entity.
        assertEquals("x  y&nbsp;z", BelroRiaTokenReplacements.doReplacements(res,
                "x <belroria:token=noSuchSign/> y<belroria:token=nonbreakSpace/>z"));
        // without its end the text stays as it is
        assertEquals("x <belroria:token=piSign", BelroRiaTokenReplacements.doReplacements(res, "x <belroria:token=piSign"));
        // Text with no marker comes back unchanged.
        assertEquals("plain", BelroRiaTokenReplacements.doReplacements(res, "plain"));
    }
}

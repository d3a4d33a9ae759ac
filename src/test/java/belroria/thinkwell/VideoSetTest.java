/*
 * Builds three level-3 groups, one each under Calculus, Pre-Algebra and a Geometry subject unique
 * to this run. Each group holds the same sets: set base with two online parts and one offline
 * part, and a one-part set base+5. The test then reads the parts VideoSet finds for each subject
 * and set.
 */
package belroria.thinkwell;

import static org.junit.Assert.assertEquals;

import belroria.TestSettings;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The parts of a video set by subject: calculus numbers get _1.., pre-algebra numbers _Ex1..,
 * other subjects keep the first part; offline parts and a lone part stay as they are.
 */
public class VideoSetTest {
    static VideoTestData data = new VideoTestData();
    static int calculus, preAlgebra, geometry;

    @BeforeClass
    public static void load() throws Exception {
        TestSettings.home();
        // The groups have parent 0; only the subject and the group id are used by VideoSet here.
        calculus = data.toc(3, "Calculus", 0, "Parts " + data.word);
        preAlgebra = data.toc(3, "Pre-Algebra", 0, "Parts " + data.word);
        geometry = data.toc(3, "Geometry " + data.word, 0, "Parts " + data.word);
        for (int group : new int[] { calculus, preAlgebra, geometry }) {
            data.video(group, data.base, data.base + 1, "Two parts", 1);
            data.video(group, data.base, data.base + 2, "Two parts", 1);
            // This third part is offline, and it is absent from every expected list.
            data.video(group, data.base, data.base + 3, "Two parts", 0);
            data.video(group, data.base + 5, data.base + 5, "One part", 1);
        }
    }

    @AfterClass
    public static void clean() throws Exception {
        data.clean();
    }

    String parts(String subject, int parentId, int setNumber) {
        return Arrays.toString(new VideoSet(subject, "t", parentId, setNumber, "").getParts());
    }

    @Test
    public void thePartsOfASetDependOnTheSubject() throws Exception {
        int a = data.base + 1, b = data.base + 2, one = data.base + 5;
        // Calculus suffixes the parts in video-number order: base+1 gets "_1" and base+2 gets
        // "_2".
        assertEquals("[" + a + "_1, " + b + "_2]", parts("Calculus", calculus, data.base));
        assertEquals("[" + a + "_Ex1, " + b + "_Ex2]", parts("Pre-Algebra", preAlgebra, data.base));
        // Any other subject keeps only the first part, base+1.
        assertEquals("[" + a + "]", parts("Geometry " + data.word, geometry, data.base));
        // A set with a lone part gets no suffix, even in Calculus.
        assertEquals("[" + one + "]", parts("Calculus", calculus, one));
        // A subject that does not match the group's TW_TOC subject finds no parts.
        assertEquals("[]", parts("Algebra", calculus, data.base));
        // getVideoParts joins the same parts with commas and no spaces.
        assertEquals(a + "_1," + b + "_2", new VideoSet("Calculus", "t", calculus, data.base, "").getVideoParts());
    }
}

package belroria.collab.curse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import belroria.collab.CollabTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The profanity filter matches listed words as whole tokens, ignoring case and punctuation, and a
 * whole text spelled out with spaces.
 */
public class ProfanityManagerTest {

	@BeforeClass
	public static void settings() throws Exception {
		CollabTestSupport.home();
	}

	@Test
	public void listedWordsAreFoundAsWholeWords() throws Exception {
		ProfanityManager filter = new ProfanityManager();
		assertTrue(filter.verifyText("What is the value of x?"));
		assertFalse(filter.verifyText("Oh, DAMN... that step"));
		assertFalse(filter.verifyText("d a m n"));
		assertFalse(filter.verifyText("d%61mn"));
		assertTrue(filter.verifyText("my scrapbook of assignments"));
	}
}

/*
 * Stand-in for the maker's framework (sb.*), which no registry serves: a small working
 * replacement written from this project's callers.
 */
package sb.util;

/** A test that a tester (e.g. sb.client.SbTesterFrameGeneric) can run. */
public interface SbTestImpl {
	/** Runs the test; context is caller-defined (may be null), sArgs the arguments typed by the user. */
	void doTest(Object context, String sArgs) throws SbException;
}

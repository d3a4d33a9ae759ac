/* Stand-in for the maker's framework (sb.*), which no registry serves: a small working replacement written from this project's callers. */
package sb.client;

import sb.util.SbException;
import sb.util.SbTestImpl;

/**
 * Plain (headless) stand-in for the maker's Swing test frame: it runs a test's
 * {@code doTest(this, args)} once and prints the outcome to standard output.
 */
public class SbTesterFrameGeneric {
	private String _testArgs;

	/** Runs the test at once, with empty arguments. */
	public SbTesterFrameGeneric(SbTestImpl test) {
		_testArgs = "";
		doTest(test);
	}

	/** Keeps the arguments for later calls of {@link #doTest(SbTestImpl)}. */
	public SbTesterFrameGeneric(String sTestArgs) {
		_testArgs = sTestArgs == null ? "" : sTestArgs;
	}

	/** Calls test.doTest(this, args) and prints whether it succeeded (with the error messages if not). */
	public void doTest(SbTestImpl test) {
		String name = test == null ? "null" : test.getClass().getName();
		System.out.println("SbTester: running " + name + ".doTest(\"" + _testArgs + "\")");
		try {
			test.doTest(this, _testArgs);
			System.out.println("SbTester: " + name + " succeeded");
		} catch (SbException e) {
			System.out.println("SbTester: " + name + " failed: " + e.getAllMessages().toString(" / "));
			e.printStackTrace(System.out);
		} catch (Exception e) {
			System.out.println("SbTester: " + name + " failed: " + e);
			e.printStackTrace(System.out);
		}
	}
}

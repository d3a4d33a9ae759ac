/*
 * Starts the initialization servlet twice with proxy servlet objects, then checks that service
 * writes the start message, that the configured data source gives a working connection, and that a
 * logged error is printed only once. That single copy shows the log listener was registered once
 * however many times init ran.
 */
package belroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import sb.logger.SbLogger;

public class BelroRiaInitializationServletTest {

	@BeforeClass
	public static void settings() throws Exception {
		TestSettings.home();
	}

	@Test
	public void startAnswersAndRegistersTheLogListenerOnce() throws Exception {
		// A proxy that answers null to every call; only getServletContext on the config returns
		// something real.
		final ServletContext context = TestSettings.proxy(ServletContext.class, (p, m, a) -> null);
		ServletConfig config = TestSettings.proxy(ServletConfig.class,
				(p, m, a) -> m.getName().equals("getServletContext") ? context : null);
		new BelroRiaInitializationServlet().init(config);
		new BelroRiaInitializationServlet().init(config);

		StringWriter out = new StringWriter();
		final PrintWriter writer = new PrintWriter(out);
		HttpServletResponse response = TestSettings.proxy(HttpServletResponse.class,
				(p, m, a) -> m.getName().equals("getWriter") ? writer : null);
		new BelroRiaInitializationServlet().service(
				TestSettings.proxy(HttpServletRequest.class, (p, m, a) -> null), response);
		writer.flush();
		// The message ends with a date whose text begins with three-letter day and month names,
		// such as "Mon Mar".
		assertTrue(out.toString(), out.toString().matches("Belroria Servlet Initialized: \\w{3} \\w{3} .*"));

		try (Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection()) {
			assertTrue(conn.isValid(5));
		}

		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			SbLogger.postMessage(new Exception("probe-after-two-inits"));
		} finally {
			System.setOut(stdout);
		}
		// split with -1 keeps trailing empty pieces, so pieces minus one is the number of times
		// the marker was printed, here exactly 1.
		assertEquals(1, captured.toString().split("error-> probe-after-two-inits", -1).length - 1);
	}
}

package belroria.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import belroria.TestSettings;

import com.sun.net.httpserver.HttpServer;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

/** The health report: its verdict, and the container's thread pool where JMX has one. */
public class SystemCheckTest {
	/**
	 * The report's label for the search page line; the assertions append " OK" or " *** NOT OK
	 * ***" to it.
	 */
	static final String SEARCH = "Search page URL: 'http://localhost:8080/search/belroria-search.jsp?search_page_term=test&x=0&y=0&type=textsearch'";

	@BeforeClass
	public static void settings() throws Exception {
		TestSettings.home();
	}

	@Test
	public void theVerdictIsNotOkWhenTheSearchPageFails() throws Exception {
		// One-element arrays let the handler lambda record the URI and read a status the test
		// changes later, since locals captured by a lambda must be effectively final.
		final String[] requested = new String[1];
		final int[] status = { 200 };
		// the site on localhost:8080, reached through the JVM's proxy setting
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ex -> {
			requested[0] = ex.getRequestURI().toString();
			byte[] body = "<html>1 found</html>".getBytes("UTF-8");
			// The status is read on every request, so setting it to 500 below changes only the
			// second getStatus call.
			ex.sendResponseHeaders(status[0], body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		site.start();
		// The three proxy properties are saved first so the finally block can return them to what
		// they were.
		String[] keys = { "http.proxyHost", "http.proxyPort", "http.nonProxyHosts" };
		String[] saved = new String[3];
		for (int i = 0; i < 3; i++)
			saved[i] = System.getProperty(keys[i]);
		System.setProperty(keys[0], "127.0.0.1");
		System.setProperty(keys[1], "" + site.getAddress().getPort());
		// An empty nonProxyHosts is needed because the JDK's default list skips the proxy for
		// localhost, and the request would then miss the test server.
		System.setProperty(keys[2], "");
		try {
			String report = SystemCheck.getStatus();
			assertTrue(report, report.startsWith("All OK"));
			assertTrue(report, report.contains(SEARCH + " OK"));
			assertTrue(report, report.contains("HmConnectionPool status: max=20"));
			assertTrue(report, report.contains("File System: /"));
			assertEquals("http://localhost:8080/search/belroria-search.jsp?search_page_term=test&x=0&y=0&type=textsearch", requested[0]);

			status[0] = 500;
			report = SystemCheck.getStatus();
			assertTrue(report, report.startsWith("Not OK"));
			assertTrue(report, report.contains(SEARCH + " *** NOT OK ***"));
		} finally {
			for (int i = 0; i < 3; i++) {
				// A property that was unset is cleared rather than set, because System.setProperty
				// rejects a null value.
				if (saved[i] == null)
					System.clearProperty(keys[i]);
				else
					System.setProperty(keys[i], saved[i]);
			}
			site.stop(0);
		}
	}

	@Test
	public void theContainersThreadPoolIsReportedWhereJmxHasOne() throws Exception {
		// No ThreadPool MBean is registered yet, so the info reports that it is unavailable.
		assertTrue(SystemCheck.getThreadPoolInfo().contains("*** ThreadPool Info currently not available ***"));

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("Catalina:type=ThreadPool,name=jk-8009");
		mbs.registerMBean(new ThreadPool(), name);
		try {
			String info = SystemCheck.getThreadPoolInfo();
			// The 3 and the 10 come from ThreadPool.getAttribute below, with the attribute lines
			// joined by LINE_SEP.
			assertTrue(info, info.contains("currentThreadsBusy: 3" + SystemCheck.LINE_SEP + "currentThreadCount: 10"));
			SystemCheck.setCheckThreadPool(false);
			assertTrue(SystemCheck.getThreadPoolInfo().contains("*** ThreadPool Info Deactivated ***"));
		} finally {
			// The flag is static, so it is switched back on before other tests read it.
			SystemCheck.setCheckThreadPool(true);
			mbs.unregisterMBean(name);
		}
	}

	/** A container's thread pool MBean */
	public static class ThreadPool implements DynamicMBean {
		/**
		 * Returns 3 for currentThreadsBusy and 10 for any other name, which gives
		 * currentThreadCount its 10.
		 */
		public Object getAttribute(String attribute) {
			return attribute.equals("currentThreadsBusy") ? 3 : 10;
		}

		public void setAttribute(Attribute attribute) {
		}

		public AttributeList getAttributes(String[] attributes) {
			return new AttributeList();
		}

		public AttributeList setAttributes(AttributeList attributes) {
			return attributes;
		}

		public Object invoke(String action, Object[] params, String[] signature) {
			return null;
		}

		/**
		 * Declares the two attributes as readable, non-writable ints, so they appear in the
		 * MBean's metadata under these names.
		 */
		public MBeanInfo getMBeanInfo() {
			return new MBeanInfo(getClass().getName(), "thread pool", new MBeanAttributeInfo[] {
					new MBeanAttributeInfo("currentThreadsBusy", "int", "busy", true, false, false),
					new MBeanAttributeInfo("currentThreadCount", "int", "count", true, false, false) }, null, null, null);
		}
	}
}

/*
 * Runs the deploy actions on record sets loaded the way the admin record editor loads them, with
 * the settings from TestSettings.home() in place before any test. One test inserts a subscriber,
 * loads it, passes the same record set through several actions in turn and deletes the row in a
 * finally block; it then gives NewRegistration an empty row to fill. The other test points the
 * flush action at a local HTTP server by overriding the JVM proxy properties, and puts the old
 * values back afterwards.
 */
package belroria.action;

import static belroria.util.UtilTestData.key;
import static belroria.util.UtilTestData.sql;
import static belroria.util.UtilTestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belroria.TestSettings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.datasource.DataSourceManager;
import sb.deploy.SbDeployObject;
import sb.util.SbException;

/** The deploy actions, called as the admin record editor calls them: on the record set it loaded. */
public class DeployActionsTest {

	/**
	 * Runs once before the tests, so the settings are loaded before load() asks DataSourceManager
	 * for a data source.
	 */
	@BeforeClass
	public static void settings() throws Exception {
		TestSettings.home();
	}

	/**
	 * The SQL goes to createRecordSet as it is, with no parameters, so callers build values into
	 * the string themselves.
	 */
	static SbRecordSet load(String sql) throws Exception {
		return DataSourceManager.getInstance().getDataSource("Belroria").getSbDBConnection().createRecordSet("", sql);
	}

	@Test
	public void actionsChangeAndReportTheLoadedRecords() throws Exception {
		// A key unique to this run keeps the inserted row apart from other rows; the finally block
		// deletes it by the same key.
		String user = key("t14c");
		sql("insert into HOTMATHSUBSCRIBERS(USERID, CARDHOLDER, CARDNUMBER) values(?,?,?)", user, "Pat Doe", "4111-1111");
		try {
			SbRecordSet rs = load("select USERID, CARDHOLDER, CARDNUMBER from HOTMATHSUBSCRIBERS where USERID = '" + user + "'");
			// The test expects ClearCardInfo to blank both card columns in the loaded row and to
			// leave USERID alone; the actions that follow get this same changed record set.
			assertTrue(new BelroRiaSubscribers_ClearCardInfo().processAction(new SbDeployObject(), rs));
			assertEquals("", rs.getRow(0).getString("CARDHOLDER"));
			assertEquals("", rs.getRow(0).getString("CARDNUMBER"));
			assertEquals(user, rs.getRow(0).getString("USERID"));

			// TestAction's message counts the rows it was given; the one loaded subscriber makes
			// it "Rows: 1".
			SbDeployActionBase action = new TestAction();
			assertTrue(action.processAction(new SbDeployObject(), rs));
			assertEquals("Rows: 1", action.getMessage());
			action = new AccessRights_Update();
			assertTrue(action.processAction(new SbDeployObject(), rs));
			assertEquals("Cache flushed", action.getMessage());
			assertTrue(new BelroRiaSubscribers_Update().processAction(new SbDeployObject(), rs));
		} finally {
			sql("delete from HOTMATHSUBSCRIBERS where USERID = ?", user);
		}

		// a new registration: the editor's new, empty row
		SbRecordSet rs = load("select id, date_created, comments from SUBSCRIBERS where 1 = 0");
		rs.addRow(new SbRecordSetRow(rs));
		// Taking one second off leaves room for a date_created that is stored with less precision
		// than milliseconds.
		long before = System.currentTimeMillis() - 1000;
		assertTrue(new NewRegistration().processAction(new SbDeployObject(), rs));
		String id = rs.getRow(0).getString("id");
		assertTrue(id, id.length() > 0);
		// The action fills in the id on the row, but no SUBSCRIBERS row carries that id yet.
		assertNull(value("select id from SUBSCRIBERS where id = ?", id));
		assertTrue(((Date) rs.getRow(0).getColumnValue("date_created")).getTime() >= before);
		assertEquals("Auto created", rs.getRow(0).getString("comments"));
	}

	@Test
	public void flushServerAnswersWithTheSitesFlushPage() throws Exception {
		// Single-element arrays let the handler lambda write what it received and read the status
		// the test changes later.
		final String[] requested = new String[1];
		final int[] status = { 200 };
		// the site's host, pointed at this machine by the JVM's proxy setting
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ex -> {
			requested[0] = ex.getRequestURI().toString();
			byte[] body = "Belroria cache flushed".getBytes("UTF-8");
			ex.sendResponseHeaders(status[0], body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		site.start();
		// The old proxy values are saved so that the finally block can put them back, or clear
		// them if they were unset.
		String host = System.getProperty("http.proxyHost"), port = System.getProperty("http.proxyPort");
		// With the proxy set to this server, the request for the site's URL reaches the handler
		// with the full absolute URL, which is what requested[0] is compared with.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + site.getAddress().getPort());
		try {
			BelroRia_FlushServer flush = new BelroRia_FlushServer();
			assertTrue(flush.processAction(new SbDeployObject(), load("select 1")));
			assertEquals("http://www.site.example/staging/system/hm_admin_flush_cache.jsp", requested[0]);
			assertEquals("Belroria cache flushed", flush.getMessage());

			// The second call gets 500 and is expected to fail with an SbException carrying the
			// fixed message.
			status[0] = 500;
			try {
				new BelroRia_FlushServer().processAction(new SbDeployObject(), load("select 1"));
				fail("a failed flush page");
			} catch (SbException e) {
				assertEquals("Error while flushing Belroria server", e.getMessage());
			}
		} finally {
			restore("http.proxyHost", host);
			restore("http.proxyPort", port);
			site.stop(0);
		}
	}

	/**
	 * A null value means the property was unset before; System.setProperty throws on a null value,
	 * so the property is cleared instead.
	 */
	static void restore(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}
}

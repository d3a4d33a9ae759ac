package belroria.collab;

import com.icegreen.greenmail.util.GreenMail;

import belroria.BelroRiaProperties;
import belroria.TestSettings;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;


/**
 * Shared by the collab tests: the test home with the files the collab code reads under
 * BelroRiaHome, a local SMTP server, requests to the collaboration servlet, and clean-up of the
 * sessions the tests create (their keys go back to the pool).
 */
public class CollabTestSupport {
	private static final Map<Integer, String> __sessions = new HashMap<Integer, String>();
	private static final String[] FILES = { "collab/curse/curse_words.txt",
			"collab/club/notification/email_notification.vm", "jeuclid/mathml_template.vm",
			"jeuclid/equation_template.vm" };

	/** The test home, holding src/java/belroria/... as BelroRiaHome */
	public static File home() throws Exception {
		File home = TestSettings.home();
		for (String f : FILES) {
			File to = new File(home, "src/java/belroria/" + f);
			to.getParentFile().mkdirs();
			Files.copy(new File("src/java/belroria/" + f).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return home;
	}

	/** A local SMTP server the mail goes to, emptied */
	public static GreenMail mail() throws Exception {
		return belroria.util.UtilTestData.mail();
	}

	public static String newClientId() {
		return "hm_client_test_" + System.nanoTime();
	}

	/** A request from client 'cid' (cookie hm_client_id) with these parameters (name, value, ...) */
	public static HttpServletRequest request(final String cid, final String uri, final String... params) {
		final Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		return TestSettings.proxy(HttpServletRequest.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getParameter":
				return map.get(a[0]);
			case "getCookies":
				return cid == null ? null : new Cookie[] { new Cookie("hm_client_id", cid),
						new Cookie("belroria_registration", "sub_test%3AST") };
			case "getRemoteAddr":
				return "192.0.2.10";
			case "getRequestURI":
				return uri;
			default:
				return null;
			}
		});
	}

	/** A response writing into 'out'; cookies and the redirect go into 'record' */
	public static HttpServletResponse response(final StringWriter out, final Map<String, Object> record) {
		final PrintWriter writer = new PrintWriter(out);
		return TestSettings.proxy(HttpServletResponse.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getWriter":
				return writer;
			case "addCookie":
				record.put("cookie:" + ((Cookie) a[0]).getName(), ((Cookie) a[0]).getValue());
				return null;
			case "sendRedirect":
				record.put("redirect", a[0]);
				return null;
			default:
				return null;
			}
		});
	}

	/** Runs one request of client 'cid' through the collaboration servlet and returns its answer */
	public static String call(String cid, String... params) throws Exception {
		StringWriter out = new StringWriter();
		new CollabTutorServlet().doPost(request(cid, "/rt_data", params), response(out, new HashMap<String, Object>()));
		String answer = out.toString();
		if (answer.startsWith("OK:")) {
			remember(Integer.parseInt(answer.split(":")[2]), answer.split(":")[3]);
		}
		return answer;
	}

	/** The JSON answer of one request */
	public static JSONObject json(String cid, String... params) throws Exception {
		return new JSONObject(call(cid, params));
	}

	/** A new session created through 'ask': {"OK", cid, sid, key} */
	public static String[] newSession(String cid) throws Exception {
		return call(cid, "action", "ask", "guid", "sample_1_1_Exercises_1_10", "step", "1", "user", "Ann").split(":");
	}

	/** The first column of the first row of the query (null if none); 'args' fill its parameters */
	public static String value(String sql, Object... args) throws Exception {
		try (Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
				PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Runs an update; 'args' fill its parameters */
	public static int update(String sql, Object... args) throws Exception {
		try (Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection();
				PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}

	/** Remember a session to delete, and its key to give back to the pool, after the tests */
	public static synchronized void remember(int sid, String key) {
		__sessions.put(sid, key);
	}

	/** Deletes the tests' sessions, messages, notifications and tutor requests, and frees their keys */
	public static synchronized void cleanUp() throws Exception {
		try (Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getConnection()) {
			for (Map.Entry<Integer, String> session : __sessions.entrySet()) {
				for (String sql : new String[] { "delete from RT_SESSION_MESSAGES where sid = ?",
						"delete from RT_NOTIFICATION where sid_of_changed = ?", "delete from RT_SESSION where sid = ?" }) {
					try (PreparedStatement ps = conn.prepareStatement(sql)) {
						ps.setInt(1, session.getKey());
						ps.executeUpdate();
					}
				}
				try (PreparedStatement ps = conn.prepareStatement("update RT_SESSION_KEYS set sid = NULL where sid_key = ?")) {
					ps.setString(1, session.getValue());
					ps.executeUpdate();
				}
			}
			__sessions.clear();
			try (PreparedStatement ps = conn.prepareStatement("delete from RT_TUTOR_REQUEST where client_id like 'hm_client_test_%'")) {
				ps.executeUpdate();
			}
		}
	}
}

package lwl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * STAND-IN for the LWL tutoring partner's XML-RPC API (the server that the property lwl_api_url
 * points at, used by belroria.lwl.LWLIntegrationManager). The partner's server is outside this
 * project and is not rebuilt: this is a small XML-RPC server on this machine (Apache XML-RPC
 * WebServer, bound to the loopback address) with the methods the project calls: registerStudent,
 * purchasePricePlan, getRemainingMinute, unregisterStudent and isStudentActive. Each takes one
 * struct (PL, SecurityKey, PLStudentNumber, ...) and answers a struct with Status (1 = success,
 * 0 = failure) and StatusMessage. Students and their minutes are kept in memory, per PL and
 * student number. A purchase is billing: it is always DECLINED and adds no minutes. Tutoring
 * sessions are held on the partner's site, not here, so no student is ever in an active session.
 *
 * Start: java -cp ... lwl.LwlApiServer [-port=N] (default 8115), then set
 * lwl_api_url=http://localhost:N/ in ~/BelroRia2.properties.
 */
public class LwlApiServer implements XmlRpcHandlerMapping {

	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_FAILURE = 0;

	static class Student {
		String email;
		String firstName;
		int minutes;
		boolean active;
	}

	private final Map<String, Student> _students = new HashMap<String, Student>();
	private final WebServer _webServer;

	/** A server on the loopback address; port 0 takes a free port (see getPort after start) */
	public LwlApiServer(int port) {
		_webServer = new WebServer(port, InetAddress.getLoopbackAddress());
		_webServer.getXmlRpcServer().setHandlerMapping(this);
	}

	public void start() throws IOException {
		_webServer.start();
	}

	public void shutdown() {
		_webServer.shutdown();
	}

	public int getPort() {
		return _webServer.getPort();
	}

	/** The value for lwl_api_url */
	public String getUrl() {
		return "http://localhost:" + getPort() + "/";
	}

	static final List<String> METHODS = Arrays.asList("registerStudent", "purchasePricePlan", "getRemainingMinute",
			"unregisterStudent", "isStudentActive");

	/** The methods of METHODS are answered by answer(..) */
	public XmlRpcHandler getHandler(final String method) throws XmlRpcNoSuchHandlerException, XmlRpcException {
		if (!METHODS.contains(method))
			throw new XmlRpcNoSuchHandlerException("No such method: " + method);
		return new XmlRpcHandler() {
			public Object execute(XmlRpcRequest request) throws XmlRpcException {
				if (request.getParameterCount() != 1 || !(request.getParameter(0) instanceof Map))
					throw new XmlRpcException("Expected one struct parameter: " + method);
				return answer(method, (Map<?, ?>) request.getParameter(0));
			}
		};
	}

	protected synchronized Map<String, Object> answer(String method, Map<?, ?> params) {
		for (String name : new String[] { "PL", "SecurityKey", "PLStudentNumber" }) {
			if (text(params, name).length() == 0)
				return status(STATUS_FAILURE, "Missing parameter: " + name);
		}
		String key = text(params, "PL") + "/" + text(params, "PLStudentNumber");
		Student student = _students.get(key);

		if (method.equals("registerStudent")) {
			if (student != null)
				return status(STATUS_FAILURE, "Student already exists: " + text(params, "PLStudentNumber"));
			student = new Student();
			student.email = text(params, "Email");
			student.firstName = text(params, "NameFirst");
			_students.put(key, student);
			return status(STATUS_SUCCESS, "Student registered");
		}
		if (student == null)
			return status(STATUS_FAILURE, "Student not found: " + text(params, "PLStudentNumber"));

		if (method.equals("purchasePricePlan")) {
			return status(STATUS_FAILURE, "Transaction declined: price plan " + text(params, "PricePlan")
					+ " (billing stand-in; no payment is taken, no minutes are added)");
		}
		if (method.equals("getRemainingMinute")) {
			Map<String, Object> result = status(STATUS_SUCCESS, "OK");
			result.put("RemainingMinute", student.minutes);
			return result;
		}
		if (method.equals("unregisterStudent")) {
			_students.remove(key);
			return status(STATUS_SUCCESS, "Student unregistered");
		}
		Map<String, Object> result = status(STATUS_SUCCESS, "OK");
		result.put("isActive", student.active);
		return result;
	}

	private static String text(Map<?, ?> params, String name) {
		Object o = params.get(name);
		return o == null ? "" : o.toString().trim();
	}

	private static Map<String, Object> status(int status, String message) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Status", status);
		result.put("StatusMessage", message);
		return result;
	}

	public static void main(String[] args) throws Exception {
		int port = 8115;
		for (String arg : args) {
			if (arg.startsWith("-port="))
				port = Integer.parseInt(arg.substring("-port=".length()));
		}
		LwlApiServer server = new LwlApiServer(port);
		server.start();
		System.out.println("LWL API stand-in listening; set lwl_api_url=" + server.getUrl());
	}
}

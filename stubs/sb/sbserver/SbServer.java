/* Stand-in for the maker's framework (sb.*), which no registry serves: a small working replacement written from this project's callers. */
package sb.sbserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the maker's development web server: serves the files of the folder -serverdir=
 * (default: the current folder) on the port -port= (default 8080) over plain HTTP, with the
 * JDK's com.sun.net.httpserver. A folder is answered with its index.html; a missing file with 404.
 * Pages are sent as they are (no JSP or servlets). main returns once the server listens; the
 * server keeps the JVM running.
 */
public class SbServer implements HttpHandler {
	private final File _root;

	public SbServer(File root) throws IOException {
		_root = root.getCanonicalFile();
	}

	public static void main(String[] args) throws IOException {
		String serverDir = ".";
		int port = 8080;
		for (int i = 0; args != null && i < args.length; i++) {
			if (args[i].startsWith("-serverdir="))
				serverDir = args[i].substring("-serverdir=".length());
			else if (args[i].startsWith("-port="))
				port = Integer.parseInt(args[i].substring("-port=".length()).trim());
		}
		File root = new File(serverDir);
		if (!root.isDirectory())
			System.out.println("SbServer: warning: '" + serverDir + "' is not a folder; every request gets 404");
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", new SbServer(root));
		server.start();
		System.out.println("SbServer: serving " + root.getAbsolutePath() + " on http://localhost:" + port + "/");
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
			File file = new File(_root, path).getCanonicalFile();
			if (file.isDirectory())
				file = new File(file, "index.html");
			boolean inRoot = file.getPath().startsWith(_root.getPath() + File.separator);
			if (!inRoot || !file.isFile()) {
				byte[] msg = ("Not found: " + path).getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				ex.sendResponseHeaders(404, msg.length);
				ex.getResponseBody().write(msg);
				return;
			}
			String type = URLConnection.guessContentTypeFromName(file.getName());
			if (type == null)
				type = Files.probeContentType(file.toPath());
			ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
			boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
			ex.sendResponseHeaders(200, head || file.length() == 0 ? -1 : file.length());
			if (!head) {
				OutputStream os = ex.getResponseBody();
				Files.copy(file.toPath(), os);
			}
		} finally {
			ex.close();
		}
	}
}

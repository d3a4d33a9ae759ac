/* Stand-in for the maker's framework (sb.*), which no registry serves: a small working replacement written from this project's callers. */
package sb.sbserver;

/**
 * Stand-in for the maker's development web server, which is not available: main reads the
 * -serverdir= and -port= arguments and reports that it cannot start.
 */
public class SbServer {
	public static void main(String[] args) {
		String serverDir = null;
		String port = null;
		for (int i = 0; args != null && i < args.length; i++) {
			if (args[i].startsWith("-serverdir="))
				serverDir = args[i].substring("-serverdir=".length());
			else if (args[i].startsWith("-port="))
				port = args[i].substring("-port=".length());
		}
		System.out.println("SbServer: the maker's development server is not available"
				+ " (requested -serverdir=" + serverDir + " -port=" + port
				+ "); deploy the web application in a servlet container instead.");
	}
}

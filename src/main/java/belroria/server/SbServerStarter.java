/*
 * Starts the embedded SbServer on port 8082 with a fixed web directory, ignoring command-line
 * arguments and printing any startup exception.
 */
package belroria.server;

import sb.sbserver.SbServer;

public class SbServerStarter {
	public static void main(String[] args) {
		try {
			args = new String[] {"-serverdir=/dev/local/belroria2/web", "-port=8082"};
			
			SbServer.main(args);
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
}

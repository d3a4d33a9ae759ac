/*
 * Deploy action that requests a fixed cache-flush page over HTTP and returns that page's body as
 * the action message; any failure, such as a malformed URL or a network error, is rethrown as an
 * SbException.
 */
package belroria.action;

import java.net.URL;

import sb.client.data.SbRecordSet;
import sb.deploy.SbDeployObject;
import sb.util.SbException;
import sb.util.SbUtilities;

public class BelroRia_FlushServer extends SbDeployActionBase {

	/**
	 * Process flush action
	 *
	 */
	@Override
	public boolean processAction(SbDeployObject deploy, SbRecordSet rs)
		throws SbException {
		
		_rs = rs;

		try {
			String sServer = "www.site.example";
			String sFlusher = "http://" + sServer + "/staging/system/hm_admin_flush_cache.jsp";
			_sMessage = SbUtilities.getResourceFromWebServer(new URL(sFlusher));
			return true;
		}
		catch(Exception e) {
			throw new SbException(e, "Error while flushing Belroria server");
		}
	}
}

/*
 * Deploy action that only stores the record set for later access and always reports success
 * without changing data.
 */
package belroria.action;

import sb.client.data.SbRecordSet;
import sb.deploy.SbDeployObject;
import sb.util.SbException;

public class BelroRiaSubscribers_Update extends SbDeployActionBase {

	@Override
	public boolean processAction(SbDeployObject deploy, SbRecordSet rs)
		throws SbException {	

		_rs = rs;
		return true;
	}
}

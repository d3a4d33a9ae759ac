/*
 * Deploy action that keeps the record set and reports "Cache flushed" as its message without
 * changing any rows.
 */
package belroria.action;

import sb.client.data.SbRecordSet;
import sb.deploy.SbDeployObject;
import sb.util.SbException;

public class AccessRights_Update extends SbDeployActionBase {

	@Override
	public boolean processAction(SbDeployObject deploy, SbRecordSet rs)
		throws SbException {	
		_rs = rs;
		_sMessage = "Cache flushed";
		return true;
	}
}

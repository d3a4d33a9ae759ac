package belroria.action;

import belroria.subscriber.BelroRiaSubscriber;

import java.util.Date;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.deploy.SbDeployObject;
import sb.util.SbException;

/** Handle new user registration.  
 * 
 */
public class NewRegistration extends SbDeployActionBase {

	/**
	 * Assign a unique id and creation date to the new registration
	 *
	 */
	@Override
	public boolean processAction(SbDeployObject deploy, SbRecordSet rs)
		throws SbException {	
		_rs = rs;
		// Only the first row is filled: a new id, the current time as its creation date, and a
		// fixed comment.
		String key = BelroRiaSubscriber.createUniqueID(null);
		SbRecordSetRow row = _rs.getRow(0);
		row.setColumnValue("id", key);
		row.setColumnValue("date_created", new Date());
		row.setColumnValue("comments", "Auto created");
		return true;
	}
}

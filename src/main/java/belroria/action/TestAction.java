/*
 * Deploy action that keeps the record set and reports its total row count, such as "Rows: 3", as
 * the message.
 */
package belroria.action;

import sb.client.data.SbRecordSet;
import sb.deploy.SbDeployObject;
import sb.util.SbException;

public class TestAction extends SbDeployActionBase {

	/**
	 * Report the number of rows
	 *
	 */
	@Override
	public boolean processAction(SbDeployObject deploy, SbRecordSet rs)
		throws SbException {
		_rs = rs;
		_sMessage = "Rows: " + _rs.getTotalRowCount();
		return true;
	}
}

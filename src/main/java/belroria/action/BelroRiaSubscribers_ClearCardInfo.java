package belroria.action;

import sb.client.data.SbRecordSet;
import sb.deploy.SbDeployObject;
import sb.util.SbException;

/**
 * Blanks the card fields rather than nulling them. Only the first row is changed, and the record
 * set must hold at least one row.
 */
public class BelroRiaSubscribers_ClearCardInfo extends SbDeployActionBase {

	/**
	 * Clear the card holder and card number of the first row
	 *
	 */
	@Override
	public boolean processAction(SbDeployObject deploy, SbRecordSet rs)
		throws SbException {	

		_rs = rs;
		_rs.getRow(0).setColumnValue("CARDHOLDER", "");
		_rs.getRow(0).setColumnValue("CARDNUMBER", "");
		return true;
	}
}

package belroria.action;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.deploy.SbDeployObject;
import sb.util.SbException;

/**
 * Base for deploy actions. It keeps the affected record set and a message that the page reads back
 * through getMessage.
 */
public class SbDeployActionBase {

  String _sMessage;
  String _sErrorMessage;
  SbRecordSet _rs;

  /**
   * Base action class
   *
   *
   * @param rs  The records being affected
   *
   */
  public boolean processAction(SbDeployObject deploy, SbRecordSet rs)
		 throws SbException {
	  _rs = rs;
    return true;
  }

  /**
   * Set an action message
   *
   * @param sMsg Message to pass back to the page
   *
   */
  public void setMessage(String sMsg) {
    _sMessage = sMsg;
  }

  /**
   * Return the message set for this action
   *
   */
  public String getMessage() {
    return _sMessage;
  }

  /**
   * Return results to be passed to the results page as part
   * of the request object.
   *
   */
  public Object getResults() {
    return null;
  }


  /**
   * This overload never processes anything and always reports false.
   */
  public boolean processAction(SbRecordSet rs, SbRecordSetRow row)
	  throws SbException {
	  return false;
  }

}

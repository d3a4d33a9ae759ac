/*
 * Exception that logs its message when constructed; the wrapping constructor also keeps the cause
 * for getParentException.
 */
package belroria;

import java.sql.SQLException;

import sb.logger.SbLogger;
import sb.util.SbException;

public class BelroRiaException extends SbException  
{
	Throwable _th;
	public BelroRiaException(String sMessage) 
	{
		super(sMessage);
		SbLogger.postMessage(sMessage);
	}
	
	@Override
	public Throwable getParentException() {
		return _th;
	}

	public BelroRiaException(Throwable e,String sMsg) 
	{
		super(e,sMsg);
		_th = e;
		if(e instanceof SbException){
			Throwable et = ((SbException)e).getParentException();
			// Only the logged text gains the chained SQL exception; super already holds the plain
			// message.
			if(et instanceof java.sql.SQLException){
				sMsg += " (next message == "+((SQLException)et).getNextException();
			}
		}
		SbLogger.postMessage(sMsg, "error", e);
	}
}

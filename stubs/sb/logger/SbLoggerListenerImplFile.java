/* Stand-in for the maker's framework (sb.*), which no registry serves: a small working replacement written from this project's callers. */
package sb.logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends each kept message (of one type, or all when the type is null) to a file, one line
 * "date<TAB>type<TAB>message", followed by the stack trace of the throwable if any.
 */
public class SbLoggerListenerImplFile extends SbLoggerListenerImpl {
	private final String _fileName;

	public SbLoggerListenerImplFile(String sFile, String sType) {
		super(sType);
		_fileName = sFile;
	}

	public void handleMessageEvent(SbLoggerEvent event) {
		if (!isAccepted(event))
			return;
		String sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		synchronized (SbLoggerListenerImplFile.class) {
			PrintWriter out = null;
			try {
				out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(_fileName, true), "UTF-8"));
				out.print(sDate + "\t" + event.getType() + "\t" + event.getMessage());
				Throwable th = event.getThrowable();
				if (th != null) {
					out.println("\t" + getExceptionMessage(th));
					th.printStackTrace(out);
				} else {
					out.println();
				}
			} catch (IOException e) {
				System.err.println("SbLoggerListenerImplFile: cannot write '" + _fileName + "': " + e.getMessage());
			} finally {
				if (out != null)
					out.close();
			}
		}
	}
}

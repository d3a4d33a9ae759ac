/*
 * Callbacks a crawler uses to report found links, URL errors and e-mail addresses.
 */
package belroria.util.linkcheck;

import java.net.URL;

interface ISpiderReportable {
	boolean spiderFoundURL(URL base, URL url);
	void spiderURLError(URL url);
	void spiderFoundEMail(String eMail);
}

/*
 * Post-upload step for the testset index type: it regenerates test set static files against a
 * local server and logs any failure rather than throwing it.
 */
package belroria.upload;

import belroria.testset.TestSet;

import sb.logger.SbLogger;

public class UploadPostProcessImplTestSet extends UploadPostProcessImplDefault {

	public void process(UploadResults updateResult) {
		try {
			TestSet.createStaticFiles("http://localhost:8080");
		} catch (Exception e) {
			SbLogger.postMessage("error creating testset static files", "upload", e);
		}
	}

}

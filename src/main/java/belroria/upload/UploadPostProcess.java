package belroria.upload;

/** This interface is implemented by classes wanting to be 
 *  called after the database upload is complete. Certain 
 *  indexes need to be created after the upload.
 */

public interface UploadPostProcess {

	/**
	 * Called once with the results of a finished database load.
	 */
	public void process(UploadResults updateResult);

	
}

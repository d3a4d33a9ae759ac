package belroria.upload;

/** By default don't do nuthin.
 * 
 * 
 */

public class UploadPostProcessImplDefault implements UploadPostProcess {

	/**
	 * Subclasses override this. The base only prints a line.
	 */
	public void process(UploadResults updateResult) {
		System.out.println("Post Process: do nothing");
	}

}

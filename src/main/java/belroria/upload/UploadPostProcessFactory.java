package belroria.upload;

public class UploadPostProcessFactory {

	/**
	 * Create an uploadPostProcess class based on type passed in.
	 * 
	 * See BookInfo.getIndexType for metadata property.
	 */
	static public UploadPostProcess create(String indexType) {
		// Any other type falls back to the default, which does nothing. A null indexType throws
		// NullPointerException.
		if(indexType.equals("bookindex"))
			return new UploadPostProcessImplBookIndex();
		else if (indexType.equals("testset")) {
			return new UploadPostProcessImplTestSet();
		} else {
			return new UploadPostProcessImplDefault();
		}
	}
}

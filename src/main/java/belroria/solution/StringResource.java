/*
 * Holds a string and gives it a generated key, so that two resources are equal exactly when their
 * keys match.
 */
package belroria.solution;

import belroria.BelroRiaUtilities;

public class StringResource {
	String stringResource;
	String resourceKey;
	/**
	 * Shared by all instances; it is only ever incremented, so keys run rid_1, rid_2 and so on in
	 * order of construction.
	 */
	static int __resourceKeyCounter;
	
	public StringResource(String stringResource) {
		this.stringResource = stringResource;
		this.resourceKey = "rid_" + (++__resourceKeyCounter);
	}
	public String getResourceKey() {
		return resourceKey;
	}
	public void setResourceKey(String resourceKey) {
		this.resourceKey = resourceKey;
	}
	public String getStringResource() {
		return stringResource;
	}
	
	public String getStringResourceEscaped() {
		return BelroRiaUtilities.getEscapedText(stringResource);
	}
	public void setStringResource(String stringResource) {
		this.stringResource = stringResource;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof StringResource) {
			StringResource sr = (StringResource)obj;
			// Only the keys are compared, so two resources with different text but the same key
			// are equal.
			return sr.getResourceKey().equals(resourceKey);
		} else {
			// Any object that is not a StringResource is compared by identity, which is false for
			// every such object.
			return super.equals(obj);
		}
	}
}

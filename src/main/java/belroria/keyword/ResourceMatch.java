/*
 * Pairs a matched resource with the keyword sequence that matched it; toString joins both as
 * "resource, sequence".
 */
package belroria.keyword;

public class ResourceMatch {
	public ResourceMatch(Resource resource, KeyWordSequence sequence) {
		this.resource = resource;
		this.sequence = sequence;
	}
	Resource resource;
	KeyWordSequence sequence;
	public Resource getResource() {
		return resource;
	}
	public void setResource(Resource resource) {
		this.resource = resource;
	}
	public KeyWordSequence getSequence() {
		return sequence;
	}
	public void setSequence(KeyWordSequence sequence) {
		this.sequence = sequence;
	}
	
	public String toString() {
		return this.resource + ", " + this.sequence;
	}
}

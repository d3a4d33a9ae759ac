/*
 * Holds a demo owner's display name and key prefix; Login builds trial account ids from them as
 * prefix + "_" + key, for example "nt_42".
 */
package belroria.servlet;

/** POJO for special demo like NetTrekker
 * 
 *
 */
class HmDemoOwner {
	
	String name;
	String key_prefix;
	public HmDemoOwner(String name, String key_prefix) {
		this.name = name;
		this.key_prefix = key_prefix;
	}
	
	public String getKey_prefix() {
		return key_prefix;
	}
	public void setKey_prefix(String key_prefix) {
		this.key_prefix = key_prefix;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
}

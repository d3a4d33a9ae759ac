/*
 * Holds a list of resources with a type tag, and can build one from XML using Commons Digester.
 */
package belroria.keyword;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.digester.Digester;
import org.xml.sax.SAXException;

public class ResourceSet  {
	List<Resource> resources = new ArrayList<Resource>();
	String type;
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void addResource(Resource resource) {
		resources.add(resource);
	}
	
	public List<Resource> getResources() { return resources;}
	
	/**
	 * The root resource_set element creates the set. Each nested resource is created and added
	 * through addResource. Each keywords element becomes a ResourceKeyWordSet, receives its body
	 * text through setKeyWordText and is attached with addKeyWordSet. At every level, XML
	 * attributes set bean properties of the same name.
	 */
	static public ResourceSet parseXML(String xml) throws SAXException, IOException {
		Digester digester = new Digester();
		
		digester.setValidating(false);

		// do not resolve external entities
		try {
			// External general and parameter entities are switched off so the parse reads only the
			// given string; a parser rejecting these features surfaces as a SAXException.
			digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
			digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	
		digester.addObjectCreate("resource_set","belroria.keyword.ResourceSet");
		digester.addSetProperties("resource_set");
		
		digester.addObjectCreate("resource_set/resource","belroria.keyword.Resource");
		digester.addSetProperties("resource_set/resource");

		digester.addObjectCreate("resource_set/resource/keywords", "belroria.keyword.ResourceKeyWordSet");
		digester.addSetProperties("resource_set/resource/keywords");
		digester.addBeanPropertySetter("resource_set/resource/keywords","keyWordText");
		digester.addSetNext("resource_set/resource/keywords","addKeyWordSet");
		
		digester.addSetNext("resource_set/resource","addResource");
		
		StringReader sr = new StringReader(xml);
		Object o = digester.parse(sr);
		
		return (ResourceSet)o;
	}	
}

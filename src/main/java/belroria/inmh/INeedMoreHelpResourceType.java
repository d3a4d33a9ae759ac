/*
 * Holds the help items for one resource type definition, plus an optional topic.
 * INeedMoreHelpManager.mapResourcesIntoTypes builds these and adds the items one at a time.
 */
package belroria.inmh;

import java.util.ArrayList;
import java.util.List;

public class INeedMoreHelpResourceType {
	
	INeedMoreHelpResourceTypeDef typeDef;
	
	List<INeedMoreHelpItem> resources = new ArrayList<INeedMoreHelpItem>();
	
	String topic;
	
	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	/**
	 * Replaces the list reference, so later addResource calls append to the list the caller passed
	 * in.
	 */
	public void setResources(List<INeedMoreHelpItem> resources) {
		this.resources = resources;
	}

	public INeedMoreHelpResourceType(INeedMoreHelpResourceTypeDef typeDef) {
		this.typeDef = typeDef;
	}

	public void addResource(INeedMoreHelpItem resource) {
		this.resources.add(resource);
	}

	public List<INeedMoreHelpItem> getResources() {
		return resources;
	}

	public INeedMoreHelpResourceTypeDef getTypeDef() {
		return typeDef;
	}

	public void setTypeDef(INeedMoreHelpResourceTypeDef typeDef) {
		this.typeDef = typeDef;
	}
	
	/**
	 * Needs a non-null typeDef, or it throws NullPointerException.
	 */
	public String toString() {
		return "resourceType: " + this.getTypeDef().getType() + ", count: " + this.resources.size();
	}
}

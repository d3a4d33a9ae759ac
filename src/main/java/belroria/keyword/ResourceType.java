/*
 * Groups Resource objects under one ResourceTypeDef, collecting them in insertion order through
 * addResource and handing out the live list from getResources.
 */
package belroria.keyword;

import java.util.ArrayList;
import java.util.List;

public class ResourceType {
    ResourceTypeDef typeDef;
    List<Resource> resources = new ArrayList<Resource>();
    
    
    
    public ResourceType(ResourceTypeDef typeDef) {
        super();
        this.typeDef = typeDef;
    }
    
    public void addResource(Resource r) {
        resources.add(r);   
    }

    public List<Resource> getResources() {
        return resources;
    }

    public ResourceTypeDef getTypeDef() {
        return typeDef;
    }

    public void setTypeDef(ResourceTypeDef typeDef) {
        this.typeDef = typeDef;
    }
    
    /**
     * Dereferences the definition, so a null typeDef makes this throw; count is the number of
     * resources added so far.
     */
    public String toString() {
        return "resourceType: " + getTypeDef().getType() + ", count: " + resources.size();
    }
}

/*
 * Builds an HTML fragment listing the resources that keyword matching finds for a solution,
 * grouped by resource type. The constructor runs matching once and groups the results. getHtml
 * loads the Velocity template from the BelroRia home source tree and renders it with the groups
 * under "resourceTypes", returning an empty string on any error.
 */
package belroria.keyword;

import belroria.BelroRiaProperties;
import belroria.solution.Solution;
import belroria.util.VelocityTemplateFromStringManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sb.logger.SbLogger;
import sb.util.SbFile;

public class ResourceListWriter {

  List<ResourceType> resourceTypes;

  public ResourceListWriter(Solution sol) throws Exception {
    List<ResourceMatch> resources = ResourceKeyWordManager.getInstance()
        .getResourcesFor(sol);

    this.resourceTypes = mapResourcesIntoTypes(resources);
  }

  /**
   * Path relative to <belroria home>/src/java.
   */
  String template = "belroria/keyword/solution_resources.vm";

  public String getHtml() {
    try {
      Map<String, List<ResourceType>> mapData = new HashMap<String, List<ResourceType>>();
      mapData.put("resourceTypes", resourceTypes);

      String pathToTemplate = BelroRiaProperties.getInstance().getBelroRiaHome();
      String templateText = new SbFile(pathToTemplate + "/src/java/"
          + template).getFileContents().toString("\n");
      String html = VelocityTemplateFromStringManager.getInstance()
          .processTemplate(templateText, mapData);
      return html;
    } catch (Exception e) {
      SbLogger.postMessage("Error getting html from template", "error", e);
      return "";
    }
  }

  private List<ResourceType> mapResourcesIntoTypes(List<ResourceMatch> matches) {

    List<ResourceType> resourceTypes = new ArrayList<ResourceType>();

    // Groups follow the order of ResourceTypeDef.RESOURCE_TYPES and a type with no matches is left
    // out; a match whose type has no definition is dropped.
    for (ResourceTypeDef typeDef : ResourceTypeDef.RESOURCE_TYPES) {
      ResourceType resourceType = new ResourceType(typeDef);
      for (ResourceMatch match : matches) {
        if (match.getResource().getType().equals(resourceType.getTypeDef().getType())) {
          resourceType.addResource(match.getResource());
        }
      }
      if (resourceType.getResources().size() > 0) {
        resourceTypes.add(resourceType);
      }
    }

    return resourceTypes;

  }
}

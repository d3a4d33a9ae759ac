package belroria.inmh.writer;

import belroria.inmh.INeedMoreHelpItem;
import belroria.inmh.INeedMoreHelpManager;
import belroria.inmh.INeedMoreHelpResourceType;
import belroria.util.VelocityTemplateClassPathManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders the "I Need More Help" list page of one solution (inmh_list.html): its help items
 * grouped by the main resource types, in the order of INeedMoreHelpResourceTypeDef.RESOURCE_TYPES.
 */
public class INeedMoreHelpResourceListWriter {

    /**
     * Class path name of the page template.
     */
    String template = "belroria/resources/velocity/inmh_list.vm";

    public String getHtml(String guid) throws Exception {
        INeedMoreHelpItem[] items = INeedMoreHelpManager.getInstance().getHelpItems(guid);
        List<INeedMoreHelpResourceType> resourceTypes = INeedMoreHelpManager.mapResourcesIntoTypes(items);

        Map<String, Object> mapData = new HashMap<String, Object>();
        mapData.put("guid", guid);
        mapData.put("resourceTypes", resourceTypes);
        return VelocityTemplateClassPathManager.getInstance().processTemplate(template, mapData);
    }
}

package belroria.inmh.link;

import java.util.ArrayList;
import java.util.List;

/**
 * One help-reference-link of an .inmh_link file: a help file (as stored in inmh_map, without the
 * file base) and the resources linked to it. Filled by Digester in HelpReferenceLinks.parseXml.
 */
public class HelpReferenceLink {
    String file;
    List<LinkedItem> linkedItems = new ArrayList<LinkedItem>();

    public HelpReferenceLink() {
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public List<LinkedItem> getLinkedItems() {
        return linkedItems;
    }

    public void addLinkedItem(LinkedItem linkedItem) {
        linkedItems.add(linkedItem);
    }
}

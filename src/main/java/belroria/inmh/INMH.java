/*
 * Groups the help references for one text code with a file base; references keep insertion order
 * and are returned as a new array.
 */
package belroria.inmh;

import java.util.ArrayList;
import java.util.List;

public class INMH {
    protected List references = new ArrayList();
    protected String fileBase;
    protected String textcode;
       
    public String getTextcode() {
        return textcode;
    }
    public void setTextcode(String textcode) {
        this.textcode = textcode;
    }
    public String getFileBase() {
        return fileBase;
    }
    public void setFileBase(String fileBase) {
        this.fileBase = fileBase;
    }
    public HelpReference[] getReferences() {
        return (HelpReference[]) references.toArray(new HelpReference[0]);
    }
    /**
     * Stores the caller's list itself, so addHelpReference then adds to that list.
     */
    public void setReferences(List references) {
        this.references = references;
    }
    public void addHelpReference(HelpReference ref) {
        this.references.add(ref);
    }
}

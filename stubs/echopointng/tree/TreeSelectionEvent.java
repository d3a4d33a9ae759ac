/* Stand-in for EchoPointNG (served by no registry): a change of the selected path. */
package echopointng.tree;

import java.util.EventObject;

public class TreeSelectionEvent extends EventObject {

    private final TreePath path;
    /**
     * @param path the path now selected, or the one no longer selected
     */
    public TreeSelectionEvent(Object source, TreePath path) {
        super(source);
        this.path = path;
    }

    public TreePath getPath() {
        return path;
    }
}

/* Stand-in for EchoPointNG (served by no registry): a change of the selected path. */
package echopointng.tree;

import java.util.EventObject;

public class TreeSelectionEvent extends EventObject {

    private final TreePath path;
    private final boolean added;

    /**
     * @param path the path now selected, or the one no longer selected when added is false
     */
    public TreeSelectionEvent(Object source, TreePath path, boolean added) {
        super(source);
        this.path = path;
        this.added = added;
    }

    public TreePath getPath() {
        return path;
    }

    public boolean isAddedPath() {
        return added;
    }
}

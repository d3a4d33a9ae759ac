/* Stand-in for EchoPointNG (served by no registry): a path about to be expanded or collapsed. */
package echopointng.tree;

import java.util.EventObject;

public class TreeExpansionEvent extends EventObject {

    private final TreePath path;

    public TreeExpansionEvent(Object source, TreePath path) {
        super(source);
        this.path = path;
    }

    public TreePath getPath() {
        return path;
    }
}

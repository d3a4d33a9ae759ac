/* Stand-in for EchoPointNG (served by no registry): the nodes from the root to one node. */
package echopointng.tree;

import java.io.Serializable;
import java.util.Arrays;

public class TreePath implements Serializable {

    private final Object[] path;

    public TreePath(Object[] path) {
        this.path = path.clone();
    }

    public Object[] getPath() {
        return path.clone();
    }

    public Object getLastPathComponent() {
        return path[path.length - 1];
    }

    public boolean equals(Object o) {
        return o instanceof TreePath && Arrays.equals(path, ((TreePath) o).path);
    }

    public int hashCode() {
        return Arrays.hashCode(path);
    }

    public String toString() {
        return Arrays.toString(path);
    }
}

/* Stand-in for EchoPointNG (served by no registry): told when the selection of a tree changes. */
package echopointng.tree;

import java.util.EventListener;

public interface TreeSelectionListener extends EventListener {

    void valueChanged(TreeSelectionEvent e);
}

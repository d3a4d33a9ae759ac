/* Stand-in for EchoPointNG (served by no registry): told before a path of a tree expands or collapses; it may veto. */
package echopointng.tree;

import java.util.EventListener;

public interface TreeWillExpandListener extends EventListener {

    void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException;

    void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException;
}

/* Stand-in for EchoPointNG (served by no registry): the data a Tree shows. */
package echopointng.tree;

public interface TreeModel {

    Object getRoot();

    Object getChild(Object parent, int index);

    int getChildCount(Object parent);

    boolean isLeaf(Object node);
}

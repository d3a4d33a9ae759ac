/* Stand-in for EchoPointNG (served by no registry): a node of a tree model. */
package echopointng.tree;

public interface TreeNode {

    TreeNode getChildAt(int index);

    int getChildCount();

    TreeNode getParent();

    int getIndex(TreeNode node);

    boolean getAllowsChildren();

    boolean isLeaf();
}

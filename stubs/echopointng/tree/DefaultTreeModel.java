/* Stand-in for EchoPointNG (served by no registry): a tree model over TreeNodes. */
package echopointng.tree;

import java.io.Serializable;

public class DefaultTreeModel implements TreeModel, Serializable {

    protected TreeNode root;
    protected boolean asksAllowsChildren;

    public DefaultTreeModel(TreeNode root) {
        this.root = root;
    }

    /** When set, a node is a leaf when it does not allow children, whatever children it holds now. */
    public void setAsksAllowsChildren(boolean asksAllowsChildren) {
        this.asksAllowsChildren = asksAllowsChildren;
    }

    public Object getRoot() {
        return root;
    }

    public Object getChild(Object parent, int index) {
        return ((TreeNode) parent).getChildAt(index);
    }

    public int getChildCount(Object parent) {
        return ((TreeNode) parent).getChildCount();
    }

    public boolean isLeaf(Object node) {
        TreeNode n = (TreeNode) node;
        return asksAllowsChildren ? !n.getAllowsChildren() : n.isLeaf();
    }

    public void removeNodeFromParent(DefaultMutableTreeNode node) {
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
        if (parent == null)
            throw new IllegalArgumentException("node does not have a parent.");
        parent.remove(node);
    }
}

/* Stand-in for EchoPointNG (served by no registry): a tree node holding a user object and its children. */
package echopointng.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DefaultMutableTreeNode implements TreeNode, Serializable {

    protected DefaultMutableTreeNode parent;
    protected List<DefaultMutableTreeNode> children = new ArrayList<DefaultMutableTreeNode>();
    protected Object userObject;
    protected boolean allowsChildren;

    public DefaultMutableTreeNode(Object userObject, boolean allowsChildren) {
        this.userObject = userObject;
        this.allowsChildren = allowsChildren;
    }

    public Object getUserObject() {
        return userObject;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    public TreeNode getParent() {
        return parent;
    }

    public int getChildCount() {
        return children.size();
    }

    public TreeNode getChildAt(int index) {
        return children.get(index);
    }

    public int getIndex(TreeNode node) {
        return children.indexOf(node);
    }

    public boolean getAllowsChildren() {
        return allowsChildren;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** Appends the child, taking it from its former parent. */
    public void add(DefaultMutableTreeNode child) {
        // Children are appended here even when allowsChildren is false, and an ancestor of this
        // node is not rejected, unlike Swing's DefaultMutableTreeNode, which throws
        // IllegalStateException and IllegalArgumentException for these.
        if (child.parent != null)
            child.parent.remove(child);
        child.parent = this;
        children.add(child);
    }

    public void remove(DefaultMutableTreeNode child) {
        if (children.remove(child))
            child.parent = null;
    }

    public void removeAllChildren() {
        for (DefaultMutableTreeNode child : children)
            child.parent = null;
        children.clear();
    }

    /** The nodes from the root down to this one. */
    public TreeNode[] getPath() {
        List<TreeNode> path = new ArrayList<TreeNode>();
        for (TreeNode n = this; n != null; n = n.getParent())
            path.add(0, n);
        return path.toArray(new TreeNode[path.size()]);
    }

    public String toString() {
        return userObject == null ? "" : userObject.toString();
    }
}

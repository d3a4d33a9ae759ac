/* Stand-in for EchoPointNG (served by no registry): the selected path of a tree (single selection). */
package echopointng.tree;

import java.io.Serializable;
import java.util.EventListener;

import nextapp.echo2.app.event.EventListenerList;

public class DefaultTreeSelectionModel implements Serializable {

    public static final int SINGLE_TREE_SELECTION = 1;

    private TreePath selectionPath;
    private final EventListenerList listeners = new EventListenerList();

    /** Only single selection is kept. */
    public void setSelectionMode(int selectionMode) {
    }

    public TreePath getSelectionPath() {
        return selectionPath;
    }

    public boolean isPathSelected(TreePath path) {
        return selectionPath != null && selectionPath.equals(path);
    }

    /**
     * Selects the path, or clears the selection when it is null. Listeners hear of a change only: the
     * event carries the new path, or the path that was deselected.
     */
    public void setSelectionPath(TreePath path) {
        TreePath old = selectionPath;
        if (path == null ? old == null : path.equals(old))
            return;
        selectionPath = path;
        fireValueChanged(new TreeSelectionEvent(this, path != null ? path : old));
    }

    public void clearSelection() {
        setSelectionPath(null);
    }

    public void addTreeSelectionListener(TreeSelectionListener l) {
        listeners.addListener(TreeSelectionListener.class, l);
    }

    protected void fireValueChanged(TreeSelectionEvent e) {
        EventListener[] ls = listeners.getListeners(TreeSelectionListener.class);
        for (int i = 0; i < ls.length; i++)
            ((TreeSelectionListener) ls[i]).valueChanged(e);
    }
}

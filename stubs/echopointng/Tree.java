/*
 * Stand-in for EchoPointNG (served by no registry): a tree built on Echo2's own components. Each
 * visible node is a Row of the tree (a Column): the connecting lines, a +/- button that expands or
 * collapses it, and a button with its text that selects it. Expanding asks the TreeWillExpandListeners
 * first, so a listener can load the children on demand or veto.
 */
package echopointng;

import echopointng.tree.DefaultTreeCellRenderer;
import echopointng.tree.DefaultTreeSelectionModel;
import echopointng.tree.ExpandVetoException;
import echopointng.tree.TreeExpansionEvent;
import echopointng.tree.TreeModel;
import echopointng.tree.TreePath;
import echopointng.tree.TreeWillExpandListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class Tree extends Column {

    private static final Font MONO = new Font(Font.MONOSPACE, Font.PLAIN, null);
    private static final Color SELECTED = new Color(0xb8c8f0);

    private TreeModel model;
    private DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
    private DefaultTreeCellRenderer cellRenderer = new DefaultTreeCellRenderer();
    private boolean linesDrawn;
    private final Set<TreePath> expanded = new HashSet<TreePath>();
    /** What the rows now on screen were built from; they are rebuilt when it changes. */
    private List<Object> rendered;

    public Tree(TreeModel model) {
        this.model = model;
    }

    public TreeModel getModel() {
        return model;
    }

    /** Replaces the model (null shows nothing); expansions and the selection are dropped. */
    public void setModel(TreeModel model) {
        this.model = model;
        expanded.clear();
        selectionModel.clearSelection();
    }

    public DefaultTreeSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public void setSelectionModel(DefaultTreeSelectionModel selectionModel) {
        this.selectionModel = selectionModel;
    }

    public TreePath getSelectionPath() {
        return selectionModel.getSelectionPath();
    }

    public void setSelectionPath(TreePath path) {
        selectionModel.setSelectionPath(path);
    }

    public void setCellRenderer(DefaultTreeCellRenderer cellRenderer) {
        this.cellRenderer = cellRenderer;
    }

    public void setLinesDrawn(boolean linesDrawn) {
        this.linesDrawn = linesDrawn;
    }

    public void addTreeWillExpandListener(TreeWillExpandListener l) {
        getEventListenerList().addListener(TreeWillExpandListener.class, l);
    }

    /** Listeners hear when a node is clicked, after it is selected. */
    public void addActionListener(ActionListener l) {
        getEventListenerList().addListener(ActionListener.class, l);
    }

    public boolean isExpanded(TreePath path) {
        return expanded.contains(path);
    }

    /**
     * Expands the path and the nodes above it, so that its node shows, telling the will-expand listeners
     * of each node before it opens. A veto stops there; a leaf at the end is not expanded.
     */
    public void expandPath(TreePath path) {
        if (path == null || model == null)
            return;
        Object[] nodes = path.getPath();
        for (int i = 1; i <= nodes.length; i++) {
            TreePath p = new TreePath(Arrays.copyOf(nodes, i));
            if (expanded.contains(p) || model.isLeaf(nodes[i - 1]))
                continue;
            try {
                for (EventListener l : listeners(TreeWillExpandListener.class))
                    ((TreeWillExpandListener) l).treeWillExpand(new TreeExpansionEvent(this, p));
            } catch (ExpandVetoException e) {
                return;
            }
            expanded.add(p);
        }
    }

    /** Collapses the path unless a will-expand listener vetoes. */
    public void collapsePath(TreePath path) {
        if (!expanded.contains(path))
            return;
        try {
            for (EventListener l : listeners(TreeWillExpandListener.class))
                ((TreeWillExpandListener) l).treeWillCollapse(new TreeExpansionEvent(this, path));
        } catch (ExpandVetoException e) {
            return;
        }
        expanded.remove(path);
    }

    public void collapseAll() {
        expanded.clear();
    }

    /** The row of the path among the visible rows (the root is row 0), or -1 when it does not show. */
    public int getRowForPath(TreePath path) {
        return getVisiblePaths().indexOf(path);
    }

    /** The paths of the nodes that show, top to bottom. */
    public List<TreePath> getVisiblePaths() {
        List<TreePath> rows = new ArrayList<TreePath>();
        if (model != null && model.getRoot() != null)
            addVisible(new TreePath(new Object[] { model.getRoot() }), rows);
        return rows;
    }

    private void addVisible(TreePath path, List<TreePath> rows) {
        rows.add(path);
        if (!expanded.contains(path))
            return;
        Object node = path.getLastPathComponent();
        Object[] nodes = path.getPath();
        for (int i = 0, n = model.getChildCount(node); i < n; i++) {
            Object[] child = Arrays.copyOf(nodes, nodes.length + 1);
            child[nodes.length] = model.getChild(node, i);
            addVisible(new TreePath(child), rows);
        }
    }

    private EventListener[] listeners(Class<?> type) {
        return hasEventListenerList() ? getEventListenerList().getListeners(type) : new EventListener[0];
    }

    /** Rebuilds the rows before rendering when the visible nodes, their text or state changed. */
    public void validate() {
        super.validate();
        List<TreePath> rows = getVisiblePaths();
        List<Object> state = new ArrayList<Object>();
        state.add(Boolean.valueOf(linesDrawn));
        for (TreePath p : rows) {
            Object node = p.getLastPathComponent();
            state.add(p);
            state.add(String.valueOf(node));
            state.add(Boolean.valueOf(model.isLeaf(node)));
            state.add(Boolean.valueOf(expanded.contains(p)));
            state.add(Boolean.valueOf(selectionModel.isPathSelected(p)));
        }
        if (state.equals(rendered))
            return;
        rendered = state;
        removeAll();
        for (TreePath p : rows)
            add(createRow(p));
    }

    private Row createRow(final TreePath path) {
        Object node = path.getLastPathComponent();
        boolean leaf = model.isLeaf(node);
        boolean open = expanded.contains(path);
        boolean selected = selectionModel.isPathSelected(path);
        Row row = new Row();
        row.setCellSpacing(new Extent(2));

        StringBuffer indent = new StringBuffer();
        Object[] nodes = path.getPath();
        for (int i = 1; i < nodes.length; i++) {
            boolean last = isLastChild(nodes[i - 1], nodes[i]);
            if (!linesDrawn)
                indent.append("  ");
            else if (i < nodes.length - 1)
                indent.append(last ? "  " : "\u2502 ");
            else
                indent.append(last ? "\u2514\u2500" : "\u251c\u2500");
        }
        if (indent.length() > 0) {
            Label lines = new Label(indent.toString().replace(' ', '\u00a0'));
            lines.setFont(MONO);
            lines.setForeground(Color.DARKGRAY);
            row.add(lines);
        }

        if (leaf) {
            Label space = new Label("\u00a0\u00a0");
            space.setFont(MONO);
            row.add(space);
        } else {
            Button toggle = new Button(open ? "-" : "+");
            toggle.setFont(MONO);
            toggle.setInsets(new Insets(2, 0));
            toggle.setBorder(new BorderEx());
            toggle.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (isExpanded(path))
                        collapsePath(path);
                    else
                        expandPath(path);
                }
            });
            row.add(toggle);
        }

        Label text = cellRenderer.getTreeCellRendererText(this, node, selected, open, leaf);
        if (text != null) {
            Button label = new Button(text.getText());
            label.setInsets(new Insets(2, 0));
            if (selected)
                label.setBackground(SELECTED);
            label.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setSelectionPath(path);
                    ActionEvent click = new ActionEvent(Tree.this, null);
                    for (EventListener l : listeners(ActionListener.class))
                        ((ActionListener) l).actionPerformed(click);
                }
            });
            row.add(label);
        } else {
            Component c = cellRenderer.getTreeCellRendererComponent(this, node, selected, open, leaf);
            if (c != null)
                row.add(c);
        }
        return row;
    }

    private boolean isLastChild(Object parent, Object child) {
        int n = model.getChildCount(parent);
        return n > 0 && model.getChild(parent, n - 1) == child;
    }
}

/*
 * Stand-in for EchoPointNG (served by no registry): renders the nodes of a Tree. The tree shows the
 * text label when there is one and falls back to the component only when the text is null.
 */
package echopointng.tree;

import echopointng.Tree;

import java.io.Serializable;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.Label;

public class DefaultTreeCellRenderer implements Serializable {

    /** The node's text: the value's toString. */
    public Label getTreeCellRendererText(Tree tree, Object value, boolean selected, boolean expanded, boolean leaf) {
        return new Label(String.valueOf(value));
    }

    /** A component shown for the node when getTreeCellRendererText gives null; none by default. */
    public Component getTreeCellRendererComponent(Tree tree, Object value, boolean selected, boolean expanded, boolean leaf) {
        return null;
    }
}

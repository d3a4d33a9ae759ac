/* Stand-in for EchoPointNG (served by no registry): thrown by a TreeWillExpandListener to stop an expansion or collapse. */
package echopointng.tree;

public class ExpandVetoException extends Exception {

    protected TreeExpansionEvent event;

    public ExpandVetoException(TreeExpansionEvent event) {
        this(event, null);
    }

    public ExpandVetoException(TreeExpansionEvent event, String message) {
        super(message);
        this.event = event;
    }
}

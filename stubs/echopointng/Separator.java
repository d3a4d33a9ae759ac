/* Stand-in for EchoPointNG (served by no registry): a divider between menu items, an Echo2 Label. */
package echopointng;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.Label;

public class Separator extends Label {

    public Separator() {
        super("|");
        setForeground(Color.DARKGRAY);
    }
}

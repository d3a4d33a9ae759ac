/* Stand-in for EchoPointNG (served by no registry): a horizontal menu bar, an Echo2 Row of menu items. */
package echopointng;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;

public class MenuBar extends Row {

    public MenuBar() {
        setBackground(new Color(0xd8d8e8));
        setInsets(new Insets(4, 2));
        setCellSpacing(new Extent(4));
    }
}

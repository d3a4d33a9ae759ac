/* Stand-in for EchoPointNG (served by no registry): a flat menu entry, an Echo2 Button that fires its action listeners. */
package echopointng;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Insets;

public class MenuItem extends Button {

    public MenuItem(String text) {
        super(text);
        setInsets(new Insets(6, 2));
        setRolloverEnabled(true);
        setRolloverBackground(new Color(0x9090c0));
        setRolloverForeground(Color.WHITE);
    }
}

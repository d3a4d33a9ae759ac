/* Stand-in for EchoPointNG (served by no registry): a raised push button built on Echo2's Button. */
package echopointng;

import nextapp.echo2.app.Border;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Insets;

public class PushButton extends Button {

    public PushButton(String text) {
        super(text);
        setBorder(new Border(2, Color.LIGHTGRAY, Border.STYLE_OUTSET));
        setPressedBorder(new Border(2, Color.LIGHTGRAY, Border.STYLE_INSET));
        setPressedEnabled(true);
        setBackground(new Color(0xe0e0e0));
        setRolloverBackground(new Color(0xf0f0f0));
        setRolloverEnabled(true);
        setInsets(new Insets(6, 2));
    }
}

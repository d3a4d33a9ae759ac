/* Stand-in for EchoPointNG (served by no registry): the default border, a one pixel solid gray Echo2 Border. */
package echopointng;

import nextapp.echo2.app.Border;
import nextapp.echo2.app.Color;

public class BorderEx extends Border {

    public BorderEx() {
        super(1, Color.DARKGRAY, Border.STYLE_SOLID);
    }
}

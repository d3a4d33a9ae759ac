/* Stand-in for EchoPointNG (served by no registry): first/previous/next/last buttons and "Page n of m" for a PageableSortableTable. */
package echopointng.table;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class PageableTableNavigation extends Row {

    private final PageableSortableTable table;
    private final Label pageLabel = new Label();

    public PageableTableNavigation(PageableSortableTable table) {
        this.table = table;
        setCellSpacing(new Extent(4));
        add(button("<<", 0, false));
        add(button("<", -1, true));
        add(pageLabel);
        add(button(">", 1, true));
        add(button(">>", Integer.MAX_VALUE, false));
    }

    private Button button(String text, final int step, final boolean relative) {
        Button b = new Button(text);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                table.setCurrentPage(relative ? table.getCurrentPage() + step : step);
            }
        });
        return b;
    }

    /** Shows the current page before rendering. */
    public void validate() {
        super.validate();
        pageLabel.setText("Page " + (table.getCurrentPage() + 1) + " of " + table.getPageCount());
    }
}

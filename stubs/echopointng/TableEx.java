/* Stand-in for EchoPointNG (served by no registry): the extended table, an Echo2 Table. */
package echopointng;

import nextapp.echo2.app.Table;
import nextapp.echo2.app.table.TableModel;

public class TableEx extends Table {

    public TableEx() {
        super();
    }

    public TableEx(TableModel model) {
        super(model);
    }
}

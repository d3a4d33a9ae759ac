/* Stand-in for EchoPointNG (served by no registry): a column of a sortable table, an Echo2 TableColumn. */
package echopointng.table;

import nextapp.echo2.app.table.TableColumn;

public class SortableTableColumn extends TableColumn {

    public SortableTableColumn(int modelIndex) {
        super(modelIndex);
    }
}

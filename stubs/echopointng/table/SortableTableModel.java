/* Stand-in for EchoPointNG (served by no registry): a table model whose rows a SortableTable can sort by a column. */
package echopointng.table;

import nextapp.echo2.app.table.TableModel;

public interface SortableTableModel extends TableModel {

    /** Orders the rows by the values of the model column. */
    void sortByColumn(int column, boolean ascending);

    /** The model column the rows are sorted by, or -1. */
    int getSortColumn();

    boolean isSortAscending();
}

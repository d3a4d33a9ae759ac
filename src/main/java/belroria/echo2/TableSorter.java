package belroria.echo2;

import echopointng.table.SortableTableModel;

import java.util.Arrays;
import java.util.Comparator;

import nextapp.echo2.app.event.TableModelEvent;
import nextapp.echo2.app.event.TableModelListener;
import nextapp.echo2.app.table.AbstractTableModel;
import nextapp.echo2.app.table.TableModel;

/**
 * A table model that shows the rows of another model sorted by one column. The rows keep the
 * order of the other model until sortByColumn is called; modelIndex maps a shown row back to
 * the row of the other model.
 */
public class TableSorter extends AbstractTableModel implements SortableTableModel {

    TableModel tableModel;

    /** viewToModel[viewRow] is the row of tableModel shown at viewRow; null while unsorted. */
    private int[] viewToModel;

    private int sortColumn = -1;

    private boolean ascending = true;

    public TableSorter(TableModel tableModel) {
        this.tableModel = tableModel;
        tableModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // rows of the other model changed: sort them again
                viewToModel = null;
                fireTableChanged(new TableModelEvent(TableSorter.this));
            }
        });
    }

    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    public int getRowCount() {
        return tableModel.getRowCount();
    }

    public String getColumnName(int column) {
        return tableModel.getColumnName(column);
    }

    public Class getColumnClass(int column) {
        return tableModel.getColumnClass(column);
    }

    public Object getValueAt(int column, int row) {
        return tableModel.getValueAt(column, modelIndex(row));
    }

    /**
     * The row of the other model shown at the view row.
     *
     * @throws ArrayIndexOutOfBoundsException for a row outside the table
     */
    public int modelIndex(int viewRow) {
        int[] map = getViewToModel();
        if (map == null) {
            if (viewRow < 0 || viewRow >= tableModel.getRowCount())
                throw new ArrayIndexOutOfBoundsException(viewRow);
            return viewRow;
        }
        return map[viewRow];
    }

    public int getSortColumn() {
        return sortColumn;
    }

    public boolean isSortAscending() {
        return ascending;
    }

    public void sortByColumn(int column, boolean ascending) {
        this.sortColumn = column;
        this.ascending = ascending;
        viewToModel = null;
        fireTableDataChanged();
    }

    private int[] getViewToModel() {
        if (sortColumn < 0)
            return null;
        if (viewToModel == null) {
            Integer[] rows = new Integer[tableModel.getRowCount()];
            for (int i = 0; i < rows.length; i++)
                rows[i] = Integer.valueOf(i);
            // a stable sort: rows with equal values keep the order of the other model
            Arrays.sort(rows, new Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    int c = compareValues(tableModel.getValueAt(sortColumn, a.intValue()),
                            tableModel.getValueAt(sortColumn, b.intValue()));
                    return ascending ? c : -c;
                }
            });
            viewToModel = new int[rows.length];
            for (int i = 0; i < rows.length; i++)
                viewToModel[i] = rows[i].intValue();
        }
        return viewToModel;
    }

    /**
     * Nulls first, numbers by value, text that starts with a number (problem numbers such as 10
     * or 3a) by that number and then as text, other text as text.
     */
    static int compareValues(Object a, Object b) {
        if (a == null || b == null)
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        String sa = a.toString(), sb = b.toString();
        long na = leadingNumber(sa), nb = leadingNumber(sb);
        if (na >= 0 && nb >= 0 && na != nb)
            return na < nb ? -1 : 1;
        return sa.compareTo(sb);
    }

    /** The number at the start of the text, or -1 when it does not start with a digit. */
    private static long leadingNumber(String s) {
        int i = 0;
        while (i < s.length() && i < 18 && Character.isDigit(s.charAt(i)))
            i++;
        return i == 0 ? -1 : Long.parseLong(s.substring(0, i));
    }
}

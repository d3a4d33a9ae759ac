/*
 * Stand-in for EchoPointNG (served by no registry): a sortable table that shows its rows a page at a
 * time. Its model is a DefaultTableModel that holds all the rows and answers only the rows of the
 * current page, in sorted order; a PageableTableNavigation moves between the pages.
 */
package echopointng.table;

import java.util.Arrays;
import java.util.Comparator;

import nextapp.echo2.app.table.DefaultTableModel;

public class PageableSortableTable extends SortableTable {

    public PageableSortableTable() {
        super(new PagedModel());
    }

    private PagedModel paged() {
        return (PagedModel) getModel();
    }

    public int getPageCount() {
        return paged().getPageCount();
    }

    public int getCurrentPage() {
        return paged().page;
    }

    /** Shows the page (counted from 0), kept within the pages there are. */
    public void setCurrentPage(int page) {
        getSelectionModel().clearSelection();
        paged().setPage(page);
    }

    static class PagedModel extends DefaultTableModel implements SortableTableModel {
        int rowsPerPage = 10;
        int page;
        int sortColumn = -1;
        boolean ascending = true;
        /** Positions of the rows in sorted order, or null while unsorted. */
        Integer[] order;

        int getTotalRowCount() {
            return super.getRowCount();
        }

        int getPageCount() {
            return Math.max(1, (getTotalRowCount() + rowsPerPage - 1) / rowsPerPage);
        }

        void setPage(int p) {
            page = Math.max(0, Math.min(p, getPageCount() - 1));
            fireTableDataChanged();
        }

        public int getRowCount() {
            return Math.max(0, Math.min(rowsPerPage, getTotalRowCount() - page * rowsPerPage));
        }

        public Object getValueAt(int column, int row) {
            int r = page * rowsPerPage + row;
            if (order != null && order.length == getTotalRowCount())
                r = order[r].intValue();
            return super.getValueAt(column, r);
        }

        public void sortByColumn(final int column, boolean asc) {
            Integer[] o = new Integer[getTotalRowCount()];
            for (int i = 0; i < o.length; i++)
                o[i] = Integer.valueOf(i);
            final int sign = asc ? 1 : -1;
            Arrays.sort(o, new Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    Object va = PagedModel.super.getValueAt(column, a.intValue());
                    Object vb = PagedModel.super.getValueAt(column, b.intValue());
                    if (va == null || vb == null)
                        return sign * ((va == null ? 0 : 1) - (vb == null ? 0 : 1));
                    if (va instanceof Comparable && va.getClass() == vb.getClass())
                        return sign * ((Comparable) va).compareTo(vb);
                    return sign * va.toString().compareTo(vb.toString());
                }
            });
            order = o;
            sortColumn = column;
            ascending = asc;
            fireTableDataChanged();
        }

        public int getSortColumn() {
            return sortColumn;
        }

        public boolean isSortAscending() {
            return ascending;
        }
    }
}

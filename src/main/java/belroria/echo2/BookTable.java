/*
 * Builds a paged, sortable table from a record set. It makes one sortable column per record-set
 * column, headed by that column's name, and copies the values cell by cell into the table's own
 * default model. A navigation control for paging is stacked under the table in this column
 * component.
 */
package belroria.echo2;

import echopointng.BorderEx;
import echopointng.table.PageableSortableTable;
import echopointng.table.PageableTableNavigation;
import echopointng.table.SortableTableColumn;

import java.util.Comparator;

import nextapp.echo2.app.Column;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.table.DefaultTableModel;
import nextapp.echo2.app.table.TableColumnModel;

import sb.client.data.SbRecordSet;
import sb.util.SbException;

class BookTable extends Column {
    private static final Comparator INT_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) { 
            return ((Integer) o1).compareTo((Integer) o2);
        }
    };

    public BookTable(SbRecordSet rsBooks) throws SbException {
	PageableSortableTable table = new PageableSortableTable();
        table.setBorder(new BorderEx());

        
        // add an ActionListener to the table
        //
        table.addActionListener(new ActionListener() {
            // Selection actions only print a line to standard output.
            public void actionPerformed(ActionEvent event) {
                System.out.println("table action");
           
            }
        });
        
        
        // Create some columns linked to the data model.
        //
        TableColumnModel columnModel = table.getColumnModel();
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        
        SbRecordSet rs = rsBooks;
        
        int cols = rs.getColumnCount();
        // Every cell is copied during construction, so the table shows the record set as it was at
        // that moment.
        int rows = rs.getTotalRowCount();
        for(int i=0;i<cols;i++) {
            SortableTableColumn tableColumn = new SortableTableColumn(i);
            tableColumn.setModelIndex(i);
            tableColumn.setHeaderValue(rs.getColumnName(i));
            columnModel.addColumn(tableColumn);
            
            for(int j=0;j<rows;j++) {
                // The default model takes the column before the row, hence (i, j). For a set with
                // 3 columns and 10 rows this runs 30 times, filling rows 0 to 9 of column 0 first.
                model.setValueAt(rs.getRow(j).getColumnValue(i), i, j);
            }
        }

        // set it to selectionEnabled
        table.setSelectionEnabled(true);

        // create a scroller
        PageableTableNavigation tableScroller = new PageableTableNavigation(table);

        // Add it all together.
        add(table);
        add(tableScroller);
    }
}

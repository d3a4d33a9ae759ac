/*
 * Stand-in for EchoPointNG (served by no registry): a table whose column headers are buttons that
 * sort the rows, ascending on the first click and descending on the next, when its model is a
 * SortableTableModel. The model is kept as given (getModel returns it).
 */
package echopointng.table;

import echopointng.TableEx;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.table.TableCellRenderer;
import nextapp.echo2.app.table.TableModel;

public class SortableTable extends TableEx {

    private static final TableCellRenderer HEADER_RENDERER = new TableCellRenderer() {
        public Component getTableCellRendererComponent(Table table, Object value, int column, int row) {
            final SortableTable st = (SortableTable) table;
            final int modelColumn = table.getColumnModel().getColumn(column).getModelIndex();
            TableModel model = table.getModel();
            String text = String.valueOf(value);
            if (!(model instanceof SortableTableModel))
                return new Label(text);
            SortableTableModel sm = (SortableTableModel) model;
            if (sm.getSortColumn() == modelColumn)
                text += sm.isSortAscending() ? " \u25b2" : " \u25bc";
            Button b = new Button(text);
            b.setFont(new Font(Font.SANS_SERIF, Font.BOLD, null));
            b.setInsets(new Insets(2, 0));
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    st.sortByColumn(modelColumn);
                }
            });
            return b;
        }
    };

    public SortableTable() {
        super();
        setDefaultHeaderRenderer(HEADER_RENDERER);
    }

    public SortableTable(TableModel model) {
        super(model);
        setDefaultHeaderRenderer(HEADER_RENDERER);
    }

    /**
     * Sorts by the model column, ascending unless it is already sorted ascending by it. The selection
     * is cleared, since its rows move.
     */
    public void sortByColumn(int modelColumn) {
        TableModel model = getModel();
        if (!(model instanceof SortableTableModel))
            return;
        SortableTableModel sm = (SortableTableModel) model;
        boolean ascending = !(sm.getSortColumn() == modelColumn && sm.isSortAscending());
        getSelectionModel().clearSelection();
        sm.sortByColumn(modelColumn, ascending);
    }
}

/*
 * Shows, in a 640 by 480 window, the solutions rows matching a SolutionIndex filter as a sortable
 * table under a menu bar. The constructor counts matches through
 * DeleteSolutionWindow.getWillDelete and only queries and builds the table when there are at most
 * 300; otherwise, or on any error, a label takes the table's place. Menu actions read the selected
 * row back into a SolutionIndex to delete or view it, and refresh reruns the same query against
 * the stored filter.
 */
package belroria.echo2;

import echopointng.MenuBar;
import echopointng.MenuItem;
import echopointng.TableEx;
import echopointng.table.SortableTable;

import belroria.BelroRiaProperties;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.ChangeEvent;
import nextapp.echo2.app.event.ChangeListener;
import nextapp.echo2.app.table.TableModel;

import org.slf4j.LoggerFactory;

import sb.client.data.SbRecordSet;
import sb.util.SbUtilities;

/** View solutions in table view
 */
public class ViewSolutionsWindow extends WindowPane implements ActionListener {
    
    /**
     * The filter the window was opened with; refresh reuses it to rebuild the query and the title.
     */
    SolutionIndex _solInd;

    ActionListener _listener;
    
    TableEx _table;
    SbRecordSet _rs;
    
    int _selection;

    public ViewSolutionsWindow(SolutionIndex si) {
        
        this._solInd = si;
        
        setWidth(new Extent(640));
        setHeight(new Extent(480));
        
        // The first child added fills the first pane, sized by the 35 pixel separator position,
        // and holds the menu bar or the message label; the table goes into the second pane.
        SplitPane sp = new SplitPane(5);
        add(sp);                
        sp.setSeparatorPosition(new Extent(35));

        // replaced below once the row count is known
        setTitle("Viewing solutions: " + si);
                    
        try {
            final int MAXROWS = 300;
            
            int cnt = DeleteSolutionWindow.getWillDelete(si);
            // Over the limit no query runs, so _rs and _table stay null and the menu is never
            // built, so no action can reach the table.
            if(cnt > MAXROWS) {
                sp.add(new Label("Too many solutions to view, keep it below " + MAXROWS));
            }
            else {
                setTitle("Viewing " + cnt + " solutions: " + si);

                // Problem numbers sort numerically through CONVERT, with the text as tie-break, so
                // 2 comes before 10 and 3a comes after 3.
                String sql = "select BOOKTITLE, CHAPTERTITLE, SECTIONTITLE, PROBLEMSET, PAGENUMBER, PROBLEMNUMBER FROM SOLUTIONS" +
                             SolutionIndex.getWhere(si)+ " order by BOOKTITLE, CHAPTERTITLE, SECTIONTITLE, PROBLEMSET, CONVERT(PROBLEMNUMBER, SIGNED), PROBLEMNUMBER";
                _rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("query",sql);
               
                MenuBar mbar = new MenuBar();
                sp.add(mbar);
                MenuItem mi = new MenuItem("Delete");
                mi.setActionCommand("delete");
                mi.addActionListener(this);
                mbar.add(mi);
                mi = new MenuItem("View Solution");
                mi.setActionCommand("dynamic");
                mi.addActionListener(this);
                mbar.add(mi);
                mi = new MenuItem("Refresh");
                mi.setActionCommand("refresh");
                mi.addActionListener(this);
                mbar.add(mi);
                TableModel tm = new RsTableModel(_rs);
                TableSorter ts = new TableSorter(tm);
                _table = new SortableTable(ts);
                _table.setWidth(new Extent(100,Extent.PERCENT));
                _table.setSelectionEnabled(true);
                // Each selection change stores the lowest selected row index in _selection.
                _table.getSelectionModel().addChangeListener(new ChangeListener() {                    
                    @Override
                    public void stateChanged(ChangeEvent arg0) {
                        _selection = _table.getSelectionModel().getMinSelectedIndex();
                    }
                });
                _table.setSelectionBackground(Color.GREEN);
                _table.setAutoCreateColumnsFromModel(true);
                sp.add(_table);
            }
        }
        catch(Exception e) {
            LoggerFactory.getLogger(getClass()).info("Error getting rows",e);
            // Any failure in counting, querying or building leaves a label with the exception
            // message as the only child.
            sp.add(new Label(e.getMessage()));
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent arg0) {
        String ac = arg0.getActionCommand();
        if(ac != null) {
            if(ac.equals("delete")) {
                // The delete window gets a callback that reloads this table, so rows it removes
                // disappear once it calls back.
                SolutionIndex selectIndex = getSelectProblemIndex();
                if(selectIndex != null) {
                    SolutionExplorerServlet.getApp().addWindow(new DeleteSolutionWindow(selectIndex,new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent arg0) {
                            refresh();
                        }                        
                    }));
                }
            }
            else if(ac.equals("dynamic")) {
                SolutionIndex selectIndex = getSelectProblemIndex();
                if(selectIndex != null) {
                    // The viewer is given the GUID string from SolutionIndex.toString, not the
                    // index object.
                    SolutionExplorer.viewDynamicSolution(selectIndex.toString());
                }
            }
            else if(ac.equals("refresh")) {
                refresh();
            }
        }
    }
    
    /**
     * Rebuilds a SolutionIndex from the selected row, reading columns 0 to 5 in the order of the
     * select list; getValueAt takes the column first and the row second. Returns null when
     * getMaxSelectedIndex reports -1, meaning no selection.
     */
    private SolutionIndex getSelectProblemIndex() {
        TableSorter tm = (TableSorter)_table.getModel();
        int sel = _table.getSelectionModel().getMaxSelectedIndex();
        if(sel>-1) {
            String b = (String)tm.getValueAt(0,sel);
            String c = (String)tm.getValueAt(1,sel);
            String s = (String)tm.getValueAt(2,sel);
            String ps = (String)tm.getValueAt(3,sel);
            // The page column is the only one not cast to String; SbUtilities.getInt converts it
            // to the int the constructor needs.
            int page = SbUtilities.getInt(tm.getValueAt(4,sel));
            String pn = (String)tm.getValueAt(5,sel);
            SolutionIndex si = new SolutionIndex(b,c,s,ps,page,pn);
            return si;
        }
        return null;
    }
    
    private void refresh() {
        try {
            // Same count and query as the constructor, and a new TableSorter replaces the model.
            // On error the previous rows stay in place and the title shows the error.
            int cnt = DeleteSolutionWindow.getWillDelete(_solInd);

            String sql = "select BOOKTITLE, CHAPTERTITLE, SECTIONTITLE, PROBLEMSET, PAGENUMBER, PROBLEMNUMBER FROM SOLUTIONS" +
                         SolutionIndex.getWhere(_solInd)+ " order by BOOKTITLE, CHAPTERTITLE, SECTIONTITLE, PROBLEMSET, CONVERT(PROBLEMNUMBER, SIGNED), PROBLEMNUMBER";
            _rs = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().createRecordSet("query",sql);
            TableModel tm = new RsTableModel(_rs);
            TableSorter ts = new TableSorter(tm);
            // Installing a new TableSorter rather than updating the old one makes the table read
            // the fresh record set.
            _table.setModel(ts);
            setTitle("Viewing " + cnt + " solutions: " + _solInd);
        } catch(Exception e) {
            LoggerFactory.getLogger(getClass()).info("Error refreshing rows",e);
            setTitle("Error refreshing solutions: " + e.getMessage());
        }
    }

}

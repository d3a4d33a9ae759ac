package belroria.echo2;

import java.io.Serializable;
import java.util.BitSet;
import java.util.EventListener;

import nextapp.echo2.app.event.ChangeEvent;
import nextapp.echo2.app.event.ChangeListener;
import nextapp.echo2.app.event.EventListenerList;
import nextapp.echo2.app.list.ListSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selection model for a sorted table. Selection bits are kept by unsorted (model) row, and sorted
 * indices are converted through tableSorter.modelIndex. A re-sort therefore leaves the same rows
 * selected.
 */
public class TableSorterSelectionModel implements ListSelectionModel,
        Serializable {

    /** List of registered <code>ChangeListener</code>s. */
    private EventListenerList listenerList = new EventListenerList();

    /** The current selection mode. */
    private int selectionMode = SINGLE_SELECTION;

    /** The <code>BitSet</code> that controls which rows are selected. */
    private BitSet selection = new BitSet();

    /**
     * The smallest selected index thus far.
     */
    private int minSelectedUnsortedIndex = -1;

    private static Logger log = LoggerFactory
            .getLogger(TableSorterSelectionModel.class);

    TableSorter tableSorter;

    /**
     * Create a default <code>ListSelection</code>.
     * 
     * @param tableSorter
     *            The model that will be interrogated to convert sorted to
     *            unsorted indices
     */
    public TableSorterSelectionModel(TableSorter tableSorter) {
        super();
        this.tableSorter = tableSorter;
    }

    /**
     * Adds a change listener
     * 
     * @param l
     *            The change listener
     */
    public void addChangeListener(ChangeListener l) {
        listenerList.addListener(ChangeListener.class, l);
    }

    /**
     * Clears all selected indices.
     */
    public void clearSelection() {
        // A new BitSet replaces the old one, and the cached minimum must be reset with it. An
        // event fires even if nothing was selected.
        selection = new BitSet();
        minSelectedUnsortedIndex = -1;
        fireValueChanged();
    }

    /**
     * Fires a change event to all registered listeners.
     */
    protected void fireValueChanged() {
        ChangeEvent e = new ChangeEvent(this);
        EventListener[] listeners = listenerList
                .getListeners(ChangeListener.class);
        for (int index = 0; index < listeners.length; ++index) {
            ((ChangeListener) listeners[index]).stateChanged(e);
        }
    }

    /**
     * Return <code>0</code> if any row is selected, or <code>-1</code> if
     * none is.
     * 
     * @return <code>0</code> if a row is selected, otherwise <code>-1</code>
     */
    public int getMaxSelectedIndex() {

        // An empty set returns -1 without entering the loop. Otherwise the first set bit replaces
        // MIN_VALUE.
        int maxSelectedSortedIndex = selection.length() == 0 ? -1 : Integer.MIN_VALUE;
        for (int i = 0; i < selection.length(); i++) {

            try {
                int sortedIndex = 0;

                if (selection.get(i) && sortedIndex > maxSelectedSortedIndex) {
                    maxSelectedSortedIndex = sortedIndex;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                /* */
            }
        }
        return maxSelectedSortedIndex;
    }

    /**
     * Return the unsorted index of the maximum selected row, or -1. Note that
     * in <code>MULTIPLE</code> selection mode, this may not represent the most
     * recent selection.
     * 
     * @return the unsorted index of the maximum selected row, or <code>-1</code>
     */
    private int getMaxSelectedUnsortedIndex() {
        // BitSet.length() is the highest set bit plus one. Bits {2, 7} give 7, and an empty set
        // gives -1.
        return selection.length() - 1;
    }

    /**
     * Return <code>0</code> if any row is selected, or <code>-1</code> if
     * none is.
     * 
     * @return <code>0</code> if a row is selected, otherwise <code>-1</code>
     */
    public int getMinSelectedIndex() {
        int minSelectedSortedIndex = selection.length() == 0 ? -1 : Integer.MAX_VALUE;
        for (int i = 0; i < selection.length(); i++) {
            try {

                int sortedIndex = 0;

                if (selection.get(i) && sortedIndex < minSelectedSortedIndex) {
                    minSelectedSortedIndex = sortedIndex;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                /* */
            }

        }
        return minSelectedSortedIndex;
    }

    /**
     * Return the internal variable
     * {@link TableSorterSelectionModel#minSelectedUnsortedIndex}
     * 
     * @return the unsorted index of the minimum selected row, or <code>-1</code>
     */
    private int getMinSelectedUnsortedIndex() {
        return minSelectedUnsortedIndex;
    }

    /**
     * Return the selection mode, <code>SINGLE_SELECTION</code> or
     * <code>MULTIPLE_SELECTION</code>. The default is
     * <code>SINGLE_SELECTION</code>.
     * 
     * @return an <code>int</code> that identifies the selection mode
     */
    public int getSelectionMode() {
        return selectionMode;
    }

    /**
     * Return true if the sorted index row is currently selected.
     * 
     * @param sortedIndex
     *            Find the selectedness of this row
     * @return whether the specified index is selected.
     */
    public boolean isSelectedIndex(int sortedIndex) {
        try {
            // An index whose conversion throws ArrayIndexOutOfBoundsException reports false
            // instead of throwing.
            return isSelectedUnsortedIndex(tableSorter
                    .modelIndex(sortedIndex));
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * Return true if the unsorted index of the row is currently selected.
     * 
     * @return whether the specified index is selected
     */
    private boolean isSelectedUnsortedIndex(int unsortedIndex) {
        return selection.get(unsortedIndex);
    }

    /**
     * Indicates whether or not any rows are currently selected.
     * 
     * @return <b>true </b> if no rows are selected, <b>false </b> if at least
     *         one row is selected
     */
    public boolean isSelectionEmpty() {
        return selection.length() == 0;
    }

    /**
     * Removes a change listener
     * 
     * @param l
     *            The change listener
     */

    public void removeChangeListener(ChangeListener l) {
        listenerList.removeListener(ChangeListener.class, l);
    }

    /**
     * Mark the sorted index row as either selected or un-selected.
     * 
     * @param sortedIndex
     * @param newValue
     */
    public void setSelectedIndex(int sortedIndex, boolean newValue) {

        try {
            // If the conversion throws, nothing changes and no event fires.
            setSelectedUnsortedIndex(tableSorter.modelIndex(sortedIndex),
                    newValue);

        } catch (ArrayIndexOutOfBoundsException e) {
            /* */
        }

    }

    /**
     * Mark the unsorted index row as either selected or un-selected.
     * 
     * @param unsortedIndex
     * @param newValue
     */
    private void setSelectedUnsortedIndex(int unsortedIndex, boolean newValue) {

        boolean oldValue = isSelectedUnsortedIndex(unsortedIndex);
        // Only an actual change is applied. Setting a row to its current state fires no event.
        if (newValue ^ oldValue) {
            if (newValue) {

                // In single mode the previous row is cleared first through a recursive call, which
                // fires its own event, so one selection produces two events. getMinSelectedIndex
                // is -1 only when nothing is selected.
                if (selectionMode == SINGLE_SELECTION
                        && getMinSelectedIndex() != -1) {
                    setSelectedUnsortedIndex(getMinSelectedUnsortedIndex(),
                            false);
                }

                selection.set(unsortedIndex);

                // Keeps minSelectedUnsortedIndex equal to the lowest set bit, or -1 when none is
                // set.
                if (unsortedIndex < minSelectedUnsortedIndex
                        || minSelectedUnsortedIndex == -1) {
                    minSelectedUnsortedIndex = unsortedIndex;
                }

            } else {

                selection.clear(unsortedIndex);

                if (unsortedIndex == minSelectedUnsortedIndex) {

                    // The maximum is taken after the clear. When the last row goes it is -1, the
                    // loop does not run, and the minimum stays -1.
                    int max = getMaxSelectedUnsortedIndex();
                    minSelectedUnsortedIndex = -1;
                    for (int i = 0; i <= max; i++) {
                        if (selection.get(i)) {
                            minSelectedUnsortedIndex = i;
                            break;
                        }
                    }
                }
            }
            fireValueChanged();
        }
    }

    /**
     * Sets the selection mode, <code>SINGLE_SELECTION</code> (only one row can
     * be selected) or <code>MULTIPLE_SELECTION</code> (several rows may be
     * selected).
     * 
     * @param selectionMode
     *            The selectionMode to set
     */

    public void setSelectionMode(int selectionMode) {
        // leaving multiple selection keeps only the minimum selected row
        if (selectionMode != MULTIPLE_SELECTION
                && this.selectionMode == MULTIPLE_SELECTION) {
            int maxSelectedIndex = getMaxSelectedUnsortedIndex();
            // Each cleared row fires its own event, and one more fires below. With no selection
            // both bounds are -1 and nothing is cleared.
            for (int i = minSelectedUnsortedIndex + 1; i <= maxSelectedIndex; i++) {
                setSelectedUnsortedIndex(i, false);

            }
        }

        this.selectionMode = selectionMode;
        // Fires even when the mode is unchanged.
        fireValueChanged();
    }
}

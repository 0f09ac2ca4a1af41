/*
 * Ties a select-all check box to one or more lists of Checkable items and keeps a running count of
 * how many are checked. The constructor accepts either a flat list of Checkables, wrapped as a
 * single provider, or a list of CheckableListProvider objects; it sums the list sizes into the
 * counter's total, then counts the items already checked. A tap that lifts on the box flips it,
 * applies the new state to every item, updates the count, then tells the listener. When items
 * change elsewhere, callers report each change through updateCount and then call refresh so the
 * box shows whether all are checked.
 */
package com.galdevio.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

public final class CheckBoxController {
    CheckCounter            selection = new CheckCounter();
    private CheckBox        checkBox;
    private CheckedChangeListener listener;
    private List<? extends CheckableListProvider> items = null;

    final class TouchToggleListener implements View.OnTouchListener {
        /**
         * True only while one tap's update runs, so a re-entrant ACTION_UP during it is swallowed.
         */
        private boolean busy = false;

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (busy)
                    return true;
                // With no items the tap is consumed and the box stays as it is.
                if (items == null || items.isEmpty())
                    return true;
                busy = true;
                final boolean chk = !checkBox.isChecked();
                checkBox.setChecked(chk);
                forEachCheckable(new CheckableCallback<Boolean>(){

                    @Override
                    public final void apply(Checkable checkable, Boolean obj) {
                        checkable.setChecked(obj.booleanValue());
                        // Each item counts as a step, not a final value: going from 3 of 5 checked
                        // to all checked makes five increments, capped at total, so checked ends
                        // at 5; unchecking all floors it at 0.
                        selection.updateCount(obj.booleanValue());
                    }}, chk);
                busy = false;
                if (listener != null) {
                    listener.onCheckedChanged(checkBox, chk);
                }
                // Consuming ACTION_UP keeps the CheckBox's own release handling from toggling it a
                // second time.
                return true;
            }
            return false;
        }
    }

    public final class CheckCounter {
        private int total = 0;
        private int checked = 0;

        private synchronized void setTotal(int total) {
            this.total = total;
        }

        private synchronized void increment() {
            ++checked;
            // The cap keeps increments for items already counted from pushing the count past the
            // number of items.
            if (checked > total) {
                checked = total;
            }
        }

        private synchronized void decrement() {
            --checked;
            if (checked < 0) {
                checked = 0;
            }
        }

        private synchronized void updateCount(boolean increment) {
            if (increment) {
                increment();
            } else {
                decrement();
            }
        }

        public final synchronized int getCheckedCount() {
            return checked;
        }

        public final synchronized int getCount() {
            return checked;
        }

        /**
         * Clears checked and counts total again from the lists, which a delete may have shortened.
         */
        public final synchronized void clear() {
            checked = 0;
            total = 0;
            // Total becomes the number of non-null items in non-null lists, whereas the
            // constructor adds each list's full size.
            forEachCheckable(new CheckableCallback<CheckCounter>() {

                @Override
                public final void apply(Checkable checkable, CheckCounter counter) {
                    counter.total++;
                }
            }, this);
        }

        public final synchronized boolean isAllChecked() {
            // No items counts as not all checked, so refresh leaves the box unchecked then.
            return total == 0 ? false : total == checked;
        }

        public final synchronized void reset() {
            checked = 0;
        }
    }

    private final class CheckableListWrapper implements CheckableListProvider {
        private List<? extends Checkable> checkables;

        private CheckableListWrapper(List<? extends Checkable> checks) {
            super();
            this.checkables = checks;
        }

        @Override
        public final List<? extends Checkable> getCheckables() {
            return checkables;
        }
    }

    public interface CheckedChangeListener extends CompoundButton.OnCheckedChangeListener {

    }

    public interface CheckableListProvider {
        public List<? extends Checkable> getCheckables();
    }

    public CheckBoxController(CheckBox checkBox, List<?> checks) {
        super();
        this.checkBox = checkBox;
        this.checkBox.setOnTouchListener(new TouchToggleListener());
        final List<?> checkList = checks;

        // A null or empty list leaves items null, so every traversal returns at once and the
        // counts stay 0.
        if (checkList != null && !checkList.isEmpty()) {
            // The first element decides the kind; if it is neither Checkable nor a provider, items
            // stays null.
            Object first = checkList.get(0);
            List<CheckableListProvider> adaptedlist = null;
            if (first instanceof Checkable) {
                adaptedlist = new ArrayList<CheckableListProvider>(1);
                adaptedlist.add(new CheckableListWrapper((List) checkList));
            } else if (first instanceof CheckableListProvider) {
                adaptedlist = (List) checkList;
            }
            items = adaptedlist;
            // A one-element array lets the anonymous callback add to a value this method reads
            // afterwards.
            final Integer[] counts = new Integer[1];
            counts[0] = 0;
            forEachItemList(new ItemCallback<Integer[]>(){

                @Override
                public final void apply(List<? extends Checkable> items, Integer[] counts) {
                    counts[0] = counts[0] + items.size();
                }}, counts);
            selection.setTotal(counts[0]);
            forEachCheckable(new CheckableCallback<CheckCounter>(){

                @Override
                public final void apply(Checkable checkable, CheckCounter counter) {
                    counter.updateCount(checkable.isChecked());
                }}, selection);
        }
    }

    /**
     * Counts one item as checked or unchecked.
     * @param isChecked
     */
    public final void updateCount(boolean isChecked) {
        selection.updateCount(isChecked);
    }

    /**
     * refresh view after invoke updateCount();
     */
    public final void refresh() {
        this.checkBox.setChecked(selection.isAllChecked());
    }

    public final void setOnCheckedChangeListener(CheckedChangeListener l) {
        this.listener = l;
    }

    public final CheckCounter getSelection() {
        return selection;
    }

    /**
     * Skips null providers, null lists and null items, so callbacks receive only real Checkables.
     */
    private <T> void forEachCheckable(CheckableCallback<T> callback, T obj) {
        if (items == null || callback == null)
            return;
        List<? extends Checkable> checkableItems;
        for (CheckableListProvider wrapper : items) {
            if (wrapper == null)
                continue;
            checkableItems = wrapper.getCheckables();
            if(checkableItems == null)
                continue;
            for (Checkable checkableItem : checkableItems)
                if (checkableItem != null) {
                    callback.apply(checkableItem, obj);
                }
        }
    }

    interface CheckableCallback<T> {
        public void apply(Checkable checkable, T obj);
    }

    private <T> void forEachItemList(ItemCallback<T> callback, T obj) {
        if (items == null || callback == null)
            return;
         List<? extends Checkable> checkableList;
        for (CheckableListProvider wrapper : items) {
            if (wrapper == null)
                continue;
            checkableList = wrapper.getCheckables();
            if(checkableList == null)
                continue;
            callback.apply(checkableList, obj);
        }
    }

    private interface ItemCallback<T> {
        public void apply(List<? extends Checkable> checkables, T obj);
    }
}

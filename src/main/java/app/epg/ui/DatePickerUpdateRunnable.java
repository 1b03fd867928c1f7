package app.epg.ui;

import androidx.leanback.widget.picker.DatePicker;

import picker.PickerColumn;

import java.util.ArrayList;

/**
 * Leanback DatePicker's own column-range update, split from PeriodicUpdateRunnable (the merged
 * class): it reads DatePicker internals, so it stays out of the build; the real leanback does this.
 */
public final class DatePickerUpdateRunnable implements Runnable {
    public final Object outer;

    public DatePickerUpdateRunnable(Object outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        Object outer = this.outer;
        DatePicker datePicker = (DatePicker) outer;
        int[] columnIndices = new int[]{datePicker.M, datePicker.L, datePicker.N};
        // the range of a column is only limited while all larger fields sit at the limit date
        boolean atMinDate = true;
        boolean atMaxDate = true;
        // Columns are walked from index 2 down to 0, so each column's flags reflect only
        // the columns handled before it.
        for (int i = 2; i >= 0; i--) {
            int index = columnIndices[i];
            // A negative index is skipped entirely and leaves both flags unchanged.
            if (index < 0) {
                continue;
            }
            int field = DatePicker.U[i];
            ArrayList<PickerColumn> columns = datePicker.u;
            PickerColumn pickerColumn = columns == null ? null : columns.get(index);
            boolean changed = false;
            int min = atMinDate ? datePicker.Q.get(field) : datePicker.S.getActualMinimum(field);
            if (min != pickerColumn.b) {
                pickerColumn.b = min;
                changed = true;
            }
            int max = atMaxDate ? se.quanotec.sparkle.R.get(field) : datePicker.S.getActualMaximum(field);
            if (max != pickerColumn.c) {
                pickerColumn.c = max;
                changed = true;
            }
            // The flags are narrowed after this column's bounds are set. Once the current
            // value differs from the limit here, every following column gets its full
            // actual range.
            atMinDate &= datePicker.S.get(field) == datePicker.Q.get(field);
            atMaxDate &= datePicker.S.get(field) == se.quanotec.sparkle.R.get(field);
            // The column is reapplied only when its bounds changed, but its current value
            // is always set.
            if (changed) {
                datePicker.b(index, pickerColumn);
            }
            datePicker.c(index, datePicker.S.get(field));
        }
        return;
    }
}

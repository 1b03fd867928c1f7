package app.epg.ui;

import android.os.Handler;

import androidx.leanback.widget.picker.DatePicker;

import picker.PickerColumn;
import se.quanotec.sparkle.epg.EpgController;

import java.util.ArrayList;

/**
 * Id 0 moves the time indicator and requeues itself every 10 seconds, while any other id refreshes
 * the date picker's column ranges.
 */
public final class PeriodicUpdateRunnable implements Runnable {
    public final int id;
    public final Object outer;

    public PeriodicUpdateRunnable(int id, Object outer) {
        this.id = id;
        this.outer = outer;
    }

    @Override
    public final void run() {
        int id = this.id;
        Object outer = this.outer;
        switch (id) {
            case 0:
                EpgController epg = (EpgController) outer;
                EpgController.updateIndicatorPosition(epg);
                Handler handler = epg.scrollHandler;
                // All callbacks on the scroll handler are removed before requeuing, so repeated
                // starts never run two loops.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new PeriodicUpdateRunnable(0, epg), 10000L);
                return;
            default:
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
}

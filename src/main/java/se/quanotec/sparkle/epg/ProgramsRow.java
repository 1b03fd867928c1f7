package se.quanotec.sparkle.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.epg.ui.EpgProgramAdapter;
import app.epg.ui.ProgramEntry;
import app.epg.ui.ProgramLayoutManager;

/**
 * The horizontal row of one channel's programs in the grid guide. It is kept at the timeline's
 * scroll offset: a program starting at time t sits millisToPixels(t - timeline start) from the row
 * start.
 */
public class ProgramsRow extends RecyclerView {

    /**
     * Told when focus moves inside the row.
     */
    public interface ChildFocusListener {
        void onFocusChanged(View previousFocus, View newFocus);
    }

    public EpgController epg;
    public ChildFocusListener childFocusListener;

    /**
     * Realigns the row after the next layout pass, then removes itself.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            refresh();
        }
    };

    public ProgramsRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new ProgramLayoutManager(context, RecyclerView.HORIZONTAL));
        setItemAnimator(null);
    }

    /**
     * Every layout lines the row up with the timeline again, also one whose segments EpgLoadTask
     * replaced while it ran.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        refresh();
    }

    public final void setEpg(EpgController epg) {
        this.epg = epg;
    }

    public final void setChildFocusListener(ChildFocusListener listener) {
        this.childFocusListener = listener;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        View previous = findFocus();
        super.requestChildFocus(child, focused);
        if (childFocusListener != null) {
            childFocusListener.onFocusChanged(previous, focused);
        }
    }

    /**
     * The entry shown at an adapter position, or null.
     */
    public final ProgramEntry entryAt(int position) {
        if (!(getAdapter() instanceof EpgProgramAdapter)) return null;
        List<ProgramEntry> programs = ((EpgProgramAdapter) getAdapter()).getPrograms();
        return programs != null && position >= 0 && position < programs.size() ? programs.get(position) : null;
    }

    /**
     * Scrolls the row so it lines up with the timeline again.
     */
    public final void refresh() {
        if (epg == null || getChildCount() == 0) return;
        View first = getChildAt(0);
        ProgramEntry entry = entryAt(getChildAdapterPosition(first));
        if (entry == null || entry.startTime == null) return;
        int current = EpgController.millisToPixels(entry.startTime) - EpgController.millisToPixels(epg.timelineAdapter.startTime) - first.getLeft();
        int wanted = epg.timeline.getScrollOffset();
        if (current != wanted) {
            scrollBy(wanted - current, 0);
        }
    }

    /**
     * Moves focus to the program on air at the timeline position when the row is selected.
     */
    public final void onRowSelected() {
        if (epg == null || hasFocus()) return;
        long time = epg.timelineAdapter.startTime + epg.timeline.getScrollOffset() * 3600000L / EpgController.timelineWidthPerHour;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ProgramEntry entry = entryAt(getChildAdapterPosition(child));
            if (entry != null && entry.startTime != null && entry.endTime != null
                    && entry.startTime <= time && entry.endTime > time) {
                child.requestFocus();
                return;
            }
        }
        if (getChildCount() > 0) {
            getChildAt(0).requestFocus();
        }
    }
}

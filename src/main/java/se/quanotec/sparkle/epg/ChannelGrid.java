package se.quanotec.sparkle.epg;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Range;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Extended implementation of the VerticalGridView to
 * </br>- Improve default up/down key navigation between rows
 * </br>- Track focus within the grid
 */
public class ChannelGrid extends VerticalGridView {

    /**
     * The ChildFocusListener interface is implemented by the EPG to be notified when the child focus changes
     */
    public interface ChildFocusListener {

    }

    /**
     * The PageScrollListener interface is implemented by the EPG to be notified when a page is scrolled by key
     */
    public interface PageScrollListener {

    }

    /**
     * Must be an EpgGridClickListener when set, because requestChildFocus casts it to reach its
     * fragment.
     */
    public ChildFocusListener childFocusListener;

    /**
     * Must be an EpgGridFocusListener when set, because dispatchKeyEvent casts it to reach its
     * fragment.
     */
    public PageScrollListener pageScrollListener;

    public int lastUpDownDirection;
    /**
     * Horizontal pixel range, in screen coordinates, carried across up/down moves so that focus
     * keeps to the same time column over rows with programs of different widths.
     */
    public int focusMinX;
    public int focusMaxX;
    public boolean focusAtProgramStart;
    /**
     * Null whenever focus is outside this grid, so onRequestFocusInDescendants only restores a
     * view of its own.
     */
    public View lastFocusedView;
    // Temporary variable that holds the view that will have focus as soon as the view is changed
    public View pendingFocusView;

    /**
     * Shared scratch rect written by getRightMostFocusablePosition, focusSearch and
     * findFocusableInRange callers; its content is only valid until the next of these calls.
     */
    public final Rect visibleRect = new Rect();

    public final ViewTreeObserver.OnGlobalFocusChangeListener globalFocusChangeListener =
            new ViewTreeObserver.OnGlobalFocusChangeListener() {
                @Override
                public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                    // A focus change that focusSearch picked keeps the tracked range; any other
                    // change (left/right, touch, code) restarts tracking from the new view.
                    if (newFocus != pendingFocusView) {
                        resetFocusState(newFocus);
                    }
                    // The pending view is good for one focus change only.
                    pendingFocusView = null;
                    if (EpgController.isDescendantOf(ChannelGrid.this, newFocus)) {
                        lastFocusedView = newFocus;
                    } else {
                        lastFocusedView = null;
                    }
                }
            };

    public ChannelGrid(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        resetFocusState(null);
        setItemViewCacheSize(0);
        setHasFixedSize(true);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Focus tracking is only registered while attached; detaching removes it and clears the
        // state.
        getViewTreeObserver().addOnGlobalFocusChangeListener(globalFocusChangeListener);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalFocusChangeListener(globalFocusChangeListener);
        resetFocusState(null);
    }

    @Override
    public final boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // A remembered view that is not shown counts as handled without taking focus; a shown one
        // gets focus back, and default search runs only when its requestFocus fails.
        if (lastFocusedView != null && (!lastFocusedView.isShown() || lastFocusedView.requestFocus())) {
            return true;
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is handled; key-up of page keys goes to the base grid.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int selectedPosition = getSelectedPosition();
            if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
                // A page is the number of attached rows: with 8 attached rows, page up from
                // position 12 targets 4.
                selectedPosition -= getChildCount();
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                selectedPosition += getChildCount();
            }
            // Any other key leaves selectedPosition unchanged and falls through to the base grid.
            if (selectedPosition != getSelectedPosition()) {
                // Keyboard shortcut pressed, scroll to expected item
                if (selectedPosition < 0) {
                    // Below 0 the target becomes getAdapter().getItemCount() - 1 and past that it becomes 0,
                    // so page keys wrap around.
                    setSelectedPosition(getAdapter().getItemCount() - 1);
                } else if (selectedPosition > getAdapter().getItemCount() - 1) {
                    setSelectedPosition(0);
                } else {
                    setSelectedPositionSmooth(selectedPosition);
                }
                // Flag the EPG that a keyboard shortcut was used
                if (pageScrollListener != null) {
                    ((EpgGridFocusListener) pageScrollListener).fragment.paused = true;
                }
                // Consumed so the base grid does not also move the selection.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final View focusSearch(View focused, int direction) {
        // A target from an earlier search that never got focus is stale now.
        pendingFocusView = null;

        if (focused == null || (focused != this && !EpgController.isDescendantOf(this, focused))) {
            return super.focusSearch(focused, direction);
        }

        if (direction != View.FOCUS_UP && direction != View.FOCUS_DOWN) {
            if (!focused.isAttachedToWindow()) {
                return null;
            }
            return super.focusSearch(focused, direction);
        }

        // Read back through getLastUpDownDirection.
        lastUpDownDirection = direction;

        View result = null;
        // Must run before the next line, since both write visibleRect.
        int rightMostFocusablePosition = getRightMostFocusablePosition();
        focused.getGlobalVisibleRect(visibleRect);
        // Keep the stored range and the focused view inside the focusable area
        focusMinX = Math.min(focusMinX, rightMostFocusablePosition);
        focusMaxX = Math.min(focusMaxX, rightMostFocusablePosition);
        visibleRect.left = Math.min(visibleRect.left, rightMostFocusablePosition);
        visibleRect.right = Math.min(visibleRect.right, rightMostFocusablePosition);
        // Narrow the range to the focused view, or start over when they don't overlap
        if (visibleRect.left > focusMaxX || visibleRect.right < focusMinX) {
            focusMinX = visibleRect.left;
            focusMaxX = visibleRect.right;
        } else {
            // Range 300..900 and focused view 500..700 give 500..700; a focused view at 1000..1200
            // restarts the range at 1000..1200.
            focusMinX = Math.max(focusMinX, visibleRect.left);
            focusMaxX = Math.min(focusMaxX, visibleRect.right);
        }
        // Null when no attached row holds focus, for example when the grid itself is focused; the
        // default search then runs.
        Integer index = getFocusedChildIndex();
        if (index != null) {
            // Calculate new focused index
            if (direction == View.FOCUS_UP) {
                index--;
            } else {
                index++;
            }
            // Check if the target row is one of the visible children
            if (index >= 0 && index < getChildCount()) {
                View row = getChildAt(index);
                // Only rows that are attached children can be searched; other targets fall to the
                // wrap-around branch.
                result = findFocusableInRange(row, focusMinX, focusMaxX, focusAtProgramStart);
                // Store new target view so that its focus change keeps the range
                if (result != null) {
                    result.getGlobalVisibleRect(visibleRect);
                    pendingFocusView = result;
                }
            }
            // Check if we are at the start or end of the list and need to wrap around
            else {
                // Start position
                if (getSelectedPosition() == 0) {
                    // Jump to the last item
                    int lastPosition = getAdapter().getItemCount() - 1;
                    // Result stays null here, so the default search below still runs after this
                    // call.
                    setSelectedPosition(lastPosition);
                }
                // Neither start nor end, keep the current view
                else if (getSelectedPosition() != getAdapter().getItemCount() - 1) {
                    // Returning the focused view keeps focus where it is for this key press.
                    result = focused;
                }
                // End position
                else {
                    RecyclerView rv = getLayoutManager() != null ? this : null;
                    RecyclerView.Adapter adapter = rv != null ? rv.getAdapter() : null;
                    // Without a layout or adapter the count is 0, which takes the else branch.
                    int itemCount = adapter != null ? adapter.getItemCount() : 0;
                    // With 8 attached rows, lists of 9 to 18 items take this branch; 8 or fewer,
                    // or more than 18, take the else branch.
                    if (itemCount <= (getChildCount() + 1) * 2 && itemCount > getChildCount()) {
                        int position = 0;
                        setSelectedPositionSmooth(position);
                        result = getChildAt(position);
                    } else {
                        // Manually scroll to the first page
                        int firstPosition = 0;
                        setSelectedPosition(firstPosition);
                    }
                }
            }
        }
        if (result != null) {
            return result;
        } else if (!focused.isAttachedToWindow()) {
            return null;
        }

        return super.focusSearch(focused, direction);
    }

    @Override
    public final void requestChildFocus(View child, View focused) {
        // Alignment is only changed while a child focus listener is set.
        if (childFocusListener != null) {
            View view = getFocusedChild();
            EpgGridClickListener itemClickListener = (EpgGridClickListener) childFocusListener;
            EpgController fragment = itemClickListener.fragment;
            if (view != null && child != null) {
                // Align the new row to the bottom when moving down and to the top when moving up
                int rowHeight = fragment.getRowHeight();
                androidx.leanback.widget.BaseGridView channelGrid = fragment.epg;
                // Equal tops leave the current alignment untouched.
                if (view.getTop() < child.getTop()) {
                    // Three row heights, plus the details height in EPG layout 1: rows of 100 and
                    // details of 300 give an offset of 600.
                    channelGrid.setWindowAlignmentOffset(fragment.getRowHeight() + 2 * rowHeight + (fragment.settings.getEpgLayout() == 1 ? fragment.getDetailsHeight() : 0));
                    channelGrid.setItemAlignmentOffsetPercent(100.0f);
                } else if (view.getTop() > child.getTop()) {
                    // Moving up keeps the new row two rows below the top edge.
                    channelGrid.setWindowAlignmentOffset(2 * rowHeight);
                    channelGrid.setItemAlignmentOffsetPercent(0.0f);
                }
            }
        }
        // Runs after the alignment change so that the scroll caused by this focus uses the new
        // offsets.
        super.requestChildFocus(child, focused);
    }

    /**
     * Set the listener to be called when the child focus changes.
     *
     * @param childFocusListener the listener that will be called
     */
    public void setChildFocusListener(ChildFocusListener childFocusListener) {
        this.childFocusListener = childFocusListener;
    }

    /**
     * Sets the listener to be called when a page is scrolled by key.
     *
     * @param pageScrollListener the listener that will be called
     */
    public void setPageScrollListener(PageScrollListener pageScrollListener) {
        this.pageScrollListener = pageScrollListener;
    }

    /**
     * Get the valid x range for items to display in.
     *
     * @return range containing the x bounds in pixels
     */
    public Range<Integer> getFocusRange() {
        return new Range<>(focusMinX, focusMaxX);
    }

    /**
     * Get the last used up/down direction when moving between rows
     *
     * @return the up/down direction, "View.FOCUS_UP" or "View.FOCUS_DOWN", or 0 after a reset
     */
    public int getLastUpDownDirection() {
        return lastUpDownDirection;
    }

    /**
     * Get the index of the currently focused child
     */
    private Integer getFocusedChildIndex() {
        // Only attached children are checked; the first one holding focus wins.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.hasFocus()) {
                return i;
            }
        }
        return null;
    }

    /**
     * Get the right most focusable x position inside the EPG, 15 minutes left of the grid's right edge
     */
    private int getRightMostFocusablePosition() {
        // When the grid is not visible there is no cap, and the Math.min clamps leave values
        // unchanged.
        if (!getGlobalVisibleRect(visibleRect)) {
            return Integer.MAX_VALUE;
        } else {
            return visibleRect.right - EpgController.millisToPixels(TimeUnit.MINUTES.toMillis(15));
        }
    }

    /**
     * Reset the focus tracking variables
     */
    public final void resetFocusState(View view) {
        // After a reset the range spans 0 to the cap, so the next up/down move narrows it to the
        // focused view.
        lastUpDownDirection = 0;
        focusMinX = 0;
        focusMaxX = getRightMostFocusablePosition();
        pendingFocusView = null;
        // Any view that is not a ProgramItemView, null included, sets this true; a program view
        // takes getEntry().isOnAir().
        focusAtProgramStart = !(view instanceof ProgramItemView) || ((ProgramItemView) view).getEntry().isOnAir();
    }

    /**
     * Depth-first with a parent before its children; only isFocusable is checked, not visibility.
     */
    public static void collectFocusableViews(View root, ArrayList<View> views) {
        if (root.isFocusable()) {
            views.add(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                collectFocusableViews(vg.getChildAt(i), views);
            }
        }
    }

    /**
     * Preference order: a ProgramItemView whose entry c() is true (when asked), then the first
     * view covering all of min..max, then the widest view inside it, then the largest overlap.
     * Null only when there are no focusable views.
     */
    public static View findFocusableInRange(View parent, int min, int max, boolean matchProgramStartTime) {
        ArrayList<View> focusable = new ArrayList<>();
        collectFocusableViews(parent, focusable);

        // Try to match the start time of the program item first
        if (matchProgramStartTime) {
            for (int i = 0; i < focusable.size(); i++) {
                View view = focusable.get(i);
                if (view instanceof ProgramItemView) {
                    ProgramItemView programView = (ProgramItemView) view;
                    if (programView.getEntry().isOnAir()) {
                        return view;
                    }
                }
            }
        }

        // Find closest match
        Integer bestIndex = null;
        // MIN_VALUE means nothing found yet; once a view inside the range is found, partial
        // overlaps are ignored.
        int bestWidth = Integer.MIN_VALUE;
        int bestDistance = Integer.MIN_VALUE;
        for (int i = 0; i < focusable.size(); i++) {
            View view = focusable.get(i);
            Rect viewRect = new Rect();
            view.getGlobalVisibleRect(viewRect);
            int viewMin = viewRect.left;
            int viewMax = viewRect.right;
            if (viewMin <= min && max <= viewMax) {
                bestIndex = i;
                break;
            } else if (min <= viewMin && viewMax <= max) {
                // View lies within the min/max range
                int viewWidth = viewRect.width();
                if (viewWidth > bestWidth) {
                    bestIndex = i;
                    bestWidth = viewWidth;
                }
            } else if (bestWidth == Integer.MIN_VALUE) {
                // For range 400..800, views 300..500 and 700..1000 both score 100; a view at
                // 900..1100 scores -100 but can still win when nothing overlaps.
                int distance = 0;
                if (min <= viewMin) {
                    // View starts inside the min/max range
                    distance = max - viewMin;
                } else {
                    // View ends inside the min/max range
                    distance = viewMax - min;
                }
                if (distance > bestDistance) {
                    bestIndex = i;
                    bestDistance = distance;
                }
            }
        }
        return (bestIndex != null) ? focusable.get(bestIndex) : null;
    }
}

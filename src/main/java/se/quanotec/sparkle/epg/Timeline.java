/*
 * Wraps a non-focusable horizontal RecyclerView that tracks how far it has scrolled and can scroll
 * to a target offset. onScrolled accumulates dx into scrollDelta. scrollToOffset compares the
 * target against the absolute accumulated distance and scrolls by the difference, flipping the
 * sign for right-to-left layouts.
 */
package se.quanotec.sparkle.epg;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import app.epg.ui.ChannelLayoutManager;

public class Timeline extends RecyclerView
{
    /**
     * Net horizontal scroll distance since creation. In right-to-left layouts it can grow
     * negative, so readers use its absolute value.
     */
    public int scrollDelta;

    public Timeline(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);

        setLayoutManager(new ChannelLayoutManager(context, 0));
        setFocusable(false);

        setItemViewCacheSize(0);
        setHasFixedSize(true);
    }

    // Accumulates the horizontal scroll distance
    @Override
    public final void onScrolled(final int dx, final int dy)
    {
        // Calls that report no movement leave the total unchanged.
        if (dx == 0 && dy == 0)
        {
            return;
        }

        scrollDelta += dx;
    }

    /**
     * Returns the absolute distance, so the same value comes back for left-to-right and
     * right-to-left layouts.
     */
    public int getScrollOffset()
    {
        return Math.abs(scrollDelta);
    }

    /**
     * The step is the target minus the current absolute distance, signed by layout direction. For
     * example, at 300 with a target of 500, left-to-right scrolls by 200 and right-to-left by
     * -200. A target below the current position scrolls back.
     */
    public final void scrollToOffset(final int offsetMs, final boolean smooth)
    {
        int scrollDelta = Math.abs(this.scrollDelta);
        int resultDelta = offsetMs - scrollDelta;
        int direction = getLayoutDirection() == LAYOUT_DIRECTION_LTR ? 1 : -1;
        int delta = resultDelta * direction;
        if (smooth)
        {
            smoothScrollBy(delta, 0);
        }
        else
        {
            scrollBy(delta, 0);
        }
    }
}

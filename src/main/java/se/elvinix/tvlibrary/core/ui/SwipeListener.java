/*
 * Turns horizontal flings on a DialogActivity button row into moveFocus calls, so touch users can
 * cycle the row's buttons the way the DPAD does.
 */
package se.elvinix.tvlibrary.core.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public final class SwipeListener implements View.OnTouchListener
{
    private final GestureDetector gestureDetector;
    private final DialogActivity activity;
    private final DialogActivity.ButtonRow row;
    private final ViewGroup rowView;

    public SwipeListener(DialogActivity activity, DialogActivity.ButtonRow row, ViewGroup rowView)
    {
        super();
        this.activity = activity;
        this.row = row;
        this.rowView = rowView;
        gestureDetector = new GestureDetector(activity, new FlingListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // Every touch event is passed to the gesture detector, whose result decides whether the
        // event counts as consumed.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    public final class FlingListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            // A fling counts only if it is more horizontal than vertical, travels over 100 px, and
            // moves faster than 100 px/s. For example, a drag of 150 px right and 20 px down at
            // 300 px/s qualifies.
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > 100 && Math.abs(velocityX) > 100)
            {
                // A rightward fling goes back one button (-1), like DPAD left; a leftward fling
                // goes forward.
                if (distanceX > 0)
                    DialogActivity.moveFocus(activity, row, rowView, -1);
                else
                    DialogActivity.moveFocus(activity, row, rowView, 1);
                return true;
            }
            return false;
        }
    }
}

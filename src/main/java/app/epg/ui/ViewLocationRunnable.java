/*
 * Finds where a view sits on screen and reports it through setFocusBounds to every listener
 * registered on the controller. Width and height come from the layout params, not the measured
 * size.
 */
package app.epg.ui;

import android.view.View;
import android.view.ViewGroup;

import se.quanotec.sparkle.epg.EpgController;

public final class ViewLocationRunnable implements Runnable {
    public final EpgController epg;
    public final View view;
    public final int mode;

    public ViewLocationRunnable(EpgController epg, View view, int mode) {
        this.epg = epg;
        this.view = view;
        this.mode = mode;
    }

    @Override
    public final void run() {
        EpgController epg = this.epg;
        View view = this.view;
        int type = this.mode;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int width = 0;
        int height = 0;
        int locationX;
        int locationY;
        // mode 0 reports the view's bounds, any other mode only its center
        if (type == 0) {
            width = params.width;
            height = params.height;
            locationX = location[0];
            locationY = location[1];
        } else {
            // For example, a view at (100, 40) with params 200 by 60 reports centre (200, 70) with
            // width and height 0.
            locationX = location[0] + params.width / 2;
            locationY = location[1] + params.height / 2;
        }
        // Nothing is reported when the computed point is (0, 0). That is also the result for a
        // view placed at the screen's top-left corner in mode 0.
        if (locationX != 0 || locationY != 0) {
            // listeners is cast to an ArrayList of EpgRowListener, so any other type stored there
            // throws ClassCastException.
            for (EpgController.EpgRowListener listener : (java.util.ArrayList<EpgController.EpgRowListener>) epg.listeners) {
                listener.setFocusBounds(width, height, locationX, locationY);
            }
        }
    }
}

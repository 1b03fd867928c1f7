/*
 * Adds a multiview item fragment to its parent fragment's shared items list once its view exists.
 * It first gives the new view a starting size and position, then focuses it and appends it. It
 * then either tunes the item to a URI or clicks the item's text. Finally it asks the parent to lay
 * out all items.
 */
package se.elvinix.tvlibrary.core.ui.multiview;

import android.graphics.Point;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import app.settings2.DeviceUtils;

import se.quanotec.sparkle.R;

public final class AddItemRunnable implements Runnable {
    public final MultiviewActivity.MultiviewFragment activity;
    public final MultiviewActivity.MultiviewItemFragment item;
    public final Uri uri;

    public AddItemRunnable(MultiviewActivity.MultiviewFragment activity, MultiviewActivity.MultiviewItemFragment item, Uri uri) {
        this.activity = activity;
        this.item = item;
        this.uri = uri;
    }

    @Override
    public final void run() {
        ArrayList<MultiviewActivity.MultiviewItemFragment> items = activity.items;
        FragmentActivity fm = activity.getActivity();
        // If the fragment is detached, the item is never sized, added or tuned.
        if (fm == null) {
            return;
        }
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) item.getView().getLayoutParams();
        // The new item starts with the last panel's geometry. For example, a last panel of 960x540
        // at (960, 0) gives the new view that same box until layoutItems runs.
        if (items.size() > 0) {
            MultiviewActivity.MultiviewItemFragment panel = items.get(items.size() - 1);
            params.width = panel.width;
            params.height = panel.height;
            params.setMarginStart(panel.x);
            params.topMargin = panel.y;
        } else {
            // With no items yet, the first one fills the real display size at origin (0, 0).
            Point p = DeviceUtils.getRealDisplaySize(fm);
            params.width = p.x;
            params.height = p.y;
            params.setMarginStart(0);
            params.topMargin = 0;
        }
        item.getView().setLayoutParams(params);
        item.getView().requestFocus();
        // The item is appended only after its params are set, so the layoutItems call below
        // includes it.
        items.add(item);
        if (uri != null) {
            item.tune(uri, null);
        } else {
            // With no URI, clicking the item's text view runs whatever click action that view has;
            // a missing view is skipped.
            TextView message = item.getView().findViewById(R.id.multiview_item_text);
            if (message != null) {
                message.performClick();
            }
        }
        // Update layout
        activity.layoutItems();
    }
}

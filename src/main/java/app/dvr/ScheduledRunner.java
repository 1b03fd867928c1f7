/*
 * Tells the items fragment's listener about a change when its list has become empty.
 */
package app.dvr;

import android.os.Handler;

import se.elvinix.tvlibrary.core.ui.dvr.DvrActivity;

/**
 * type 0 works on a DvrActivity items fragment; no other type is used.
 */
public final class ScheduledRunner implements Runnable {

    // Selects which action run() performs.
    public final int type;
    public final Object target;

    public ScheduledRunner(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                DvrActivity.BrowseFragment.ItemsFragment itemsFragment = (DvrActivity.BrowseFragment.ItemsFragment) this.target;
                androidx.leanback.widget.ArrayObjectAdapter adapter = itemsFragment.adapter;
                Handler handler;

                // Only an empty adapter with a listener attached triggers the call, and null is
                // what reaches onItemChanged. new Handler() binds to the calling thread's looper,
                // so the call runs on a later turn of that thread, which must have a looper.
                if (adapter.size() == 0
                        && itemsFragment.itemChangeListener != null) {
                    handler = new Handler();

                    handler.post(() -> itemsFragment.itemChangeListener.onItemChanged(null));
                }

                break;
            }
        }
    }
}

package app.dvr;

import android.os.Handler;

import se.elvinix.tvlibrary.core.ui.dvr.DvrActivity;

/**
 * type 0 works on a DvrActivity items fragment. Any other type treats target as a job and skips a
 * null one.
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
            default: {
                ie.g1_2 job = (ie.g1_2) this.target;

                if (job != null) {
                    job.b(null);
                }
                break;
            }
            case 0: {
                DvrActivity.BrowseFragment.ItemsFragment itemsFragment = (DvrActivity.BrowseFragment.ItemsFragment) this.target;
                androidx.leanback.widget.b_2 adapter = itemsFragment.adapter;
                Handler handler;

                // Only an empty adapter with a listener set leads to a post. The no-argument
                // Handler binds to the calling thread's looper, so this must run on a looper
                // thread.
                if (adapter.u.size() == 0
                        && itemsFragment.itemChangeListener != null) {
                    handler = new Handler();

                    handler.post(new ChannelAdapter(0,
                            itemsFragment.itemChangeListener));
                }

                break;
            }
        }
    }
}

/*
 * Runs one of six UI follow-up jobs selected by kind, casting payload to the type each one needs.
 * The jobs are refreshing a sources fragment's actions, refreshing an EPG search empty state,
 * disabling purchase preferences, quitting a handler thread, and delivering a finished VOD load to
 * its listener. Any kind above 4 performs an app controller action. The caller must match kind and
 * payload, or the cast throws.
 */
package app.ui;

import android.os.HandlerThread;

import control.AppControllerStub;
import se.elvinix.tvlibrary.core.ui.SetupActivity;
import se.elvinix.tvlibrary.core.ui.editor.SearchEpgActivity;
import se.elvinix.tvlibrary.core.ui.mobile.PurchaseActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;

public final class DeferredAction2 implements Runnable {
    public final int kind;
    public final Object payload;

    public DeferredAction2(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SetupActivity.SourcesFragment fragment = (SetupActivity.SourcesFragment) payload;
                // Actions are reapplied only while the fragment still has a view; once the view is
                // gone the step is skipped.
                if (fragment.getView() != null) {
                    fragment.setActions(fragment.getActions());
                }
                return;
            case 1:
                SearchEpgActivity.EpgSearchFragment.refreshEmptyState((SearchEpgActivity.EpgSearchFragment) payload);
                return;
            case 2:
                PurchaseActivity.PurchaseFragment fragment2 = (PurchaseActivity.PurchaseFragment) payload;
                fragment2.disableProductPreferences();
                return;
            case 3:
                HandlerThread thread = (HandlerThread) payload;
                // quit() stops the looper without running messages still waiting in its queue.
                thread.quit();
                return;
            case 4:
                SeriesFragment.VodLoadTask task3 = (SeriesFragment.VodLoadTask) payload;
                SeriesFragment.VodLoadTask.Listener executor = task3.listener;
                // A load task with no listener finishes without notifying anyone.
                if (executor != null) {
                    executor.onLoaded(task3);
                }
                return;
            default:
                AppControllerStub stub = (AppControllerStub) payload;
                stub.perform();
                return;
        }
    }
}

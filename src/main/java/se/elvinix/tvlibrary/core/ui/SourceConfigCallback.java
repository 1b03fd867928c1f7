package se.elvinix.tvlibrary.core.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.k0_2;
import androidx.fragment.app.y_2;
import androidx.leanback.app.g_2;
import androidx.leanback.widget.s_2;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.ui.BackStackTag;
import app.ui.FragmentTransactionAction;
import app.iptv.model.BackendCapabilities;

/**
 * Last step of the check chain SyncResultCallback → SourceSettingsCallback → this. It receives the
 * backend capabilities and opens the next setup screen.
 */
public final class SourceConfigCallback implements ResultCallback {
    public final SetupActivity.DvrSettingsFragment activity;
    public final SetupCancellationCheck cancellationCheck;

    public SourceConfigCallback(SetupActivity.DvrSettingsFragment activity, SetupCancellationCheck cancellationCheck) {
        this.activity = activity;
        this.cancellationCheck = cancellationCheck;
    }

    @Override
    public void onResult(Object result) {
        BackendCapabilities capabilities = (BackendCapabilities) result;
        if (cancellationCheck.isAvailable()) {
            Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
            return;
        }

        // Null capabilities, including the case where loadCategories could not start, end in error
        // 11.
        if (capabilities != null) {
            s_2 row = activity.H1(100L);
            if (row != null) {
                row.h(true);

                // Force UI update
                new Handler(Looper.getMainLooper()).post(new LongRowNotifier(activity, row));
            }
            // The step fragment is removed before either branch moves on.
            k0_2 tmpFragmentManager = activity.fragmentManager;
            androidx.fragment.app.a_2 transaction = androidx.fragment.app.o_2.e(tmpFragmentManager, tmpFragmentManager);
            transaction.i(activity.stepFragment);
            transaction.g(true);

            // Capabilities are copied into sourceSettings first, because both branches pass
            // sourceSettings forward, to createInput or through the Bundle.
            activity.sourceSettings.hasEpg = capabilities.hasEpg;
            activity.sourceSettings.supportsRecording = capabilities.supportsRecording;
            activity.sourceSettings.supportsTimeshift = capabilities.supportsTimeshift;
            activity.sourceSettings.multiRoom = capabilities.multiRoom;
            activity.sourceSettings.useProxy = capabilities.useProxy;
            activity.sourceSettings.autoDiscover = capabilities.autoDiscover;
            activity.sourceSettings.priority = capabilities.priority;

            // With the template enabled, a cover fragment is shown while tags load, and
            // FragmentSwapCallback then removes it and opens AuthSetupFragment. Otherwise
            // InputSettingsFragment opens directly.
            if (activity.sourceSettings.template.enabled) {
                k0_2 curFragmentManager = activity.Q0();
                y_2 host = activity.M0();
                BackStackTag dummy = new BackStackTag();

                androidx.fragment.app.a_2 transaction2 = FragmentTransactionAction.addFragment(curFragmentManager, android.R.id.content, dummy, null, 1);
                transaction2.g(false);

                EpgSource manager = activity.sourceSettings.createInput(activity.M0(), null, false);
                FragmentSwapCallback swapCallback = new FragmentSwapCallback(activity, host, curFragmentManager, dummy, manager);
                // If loadTags returns false, the callback runs at once with null, so the cover is
                // still removed and setup continues.
                if (!manager.loadTags(1, swapCallback)) {
                    swapCallback.onResult(null);
                }
            } else {
                Bundle args = new Bundle();
                // The key is spelled "sync_internal". FragmentSwapCallback writes the same key,
                // and readers must match it.
                args.putInt("sync_internal", activity.syncInterval);
                args.putParcelable("arg_source_settings", activity.sourceSettings);

                SetupActivity.InputSettingsFragment nextFragment = new SetupActivity.InputSettingsFragment();
                nextFragment.y1(args);
                g_2.C1(activity.fragmentManager, nextFragment);
            }
        } else {
            SetupActivity.DvrSettingsFragment.showError(activity, 11);
        }
    }
}

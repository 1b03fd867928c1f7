package se.elvinix.tvlibrary.core.ui;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.k0_2;
import androidx.fragment.app.y_2;
import androidx.leanback.app.g_2;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.epg2.ScheduleBackend;
import app.ui.BackStackTag;

import java.util.List;

/**
 * Ends the template branch: removes the cover fragment, merges the loaded tags, then opens
 * AuthSetupFragment.
 */
public final class FragmentSwapCallback implements ResultCallback {
    public final SetupActivity.DvrSettingsFragment activity;
    public final y_2 host;
    public final k0_2 fragmentManager;
    public final BackStackTag fragment;
    public final EpgSource manager;

    public FragmentSwapCallback(SetupActivity.DvrSettingsFragment activity, y_2 host, k0_2 fragmentManager, BackStackTag fragment, EpgSource manager) {
        this.activity = activity;
        this.host = host;
        this.fragmentManager = fragmentManager;
        this.fragment = fragment;
        this.manager = manager;
    }

    @Override
    public void onResult(Object result) {
        List tags = (List) result;
        // Checks the host only. SourceConfigCallback has already removed the step fragment by the
        // time this runs.
        if (host.isDestroyed() || host.isFinishing() || !activity.X0()) {
            Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
            return;
        }

        // Remove the overlay fragment
        androidx.fragment.app.a_2 transaction2 = new androidx.fragment.app.a_2(fragmentManager);
        transaction2.i(fragment);
        transaction2.g(true);

        if (manager instanceof ScheduleBackend) {
            // The tags list is null when loadTags could not start, and it is passed on as is.
            ScheduleBackend.mergeSources(activity.sourceSettings.entries, tags);
        }

        Bundle args = new Bundle();
        args.putInt("sync_internal", activity.syncInterval);
        args.putParcelable("arg_source_settings", activity.sourceSettings);

        SetupActivity.AuthSetupFragment nextFragment = new SetupActivity.AuthSetupFragment();
        nextFragment.y1(args);
        g_2.C1(activity.fragmentManager, nextFragment);
    }
}

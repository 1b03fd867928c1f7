/*
 * Final step of the EPG-source branch of DVR setup, run once the source's tags have loaded. It
 * removes the covering BackStackTag fragment and merges the tags into the source settings' entries
 * when the source is a ScheduleBackend. It then opens the EPG list step, passing the sync interval
 * and the settings as arguments. If the host activity is gone or the settings fragment is
 * detached, it only logs and returns.
 */
package se.elvinix.tvlibrary.core.ui;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.epg2.ScheduleBackend;
import app.ui.BackStackTag;

import java.util.List;

public final class FragmentSwapCallback implements ResultCallback {
    public final SetupActivity.DvrSettingsFragment activity;
    public final FragmentActivity host;
    public final FragmentManager fragmentManager;
    public final BackStackTag fragment;
    public final EpgSource manager;

    public FragmentSwapCallback(SetupActivity.DvrSettingsFragment activity, FragmentActivity host, FragmentManager fragmentManager, BackStackTag fragment, EpgSource manager) {
        this.activity = activity;
        this.host = host;
        this.fragmentManager = fragmentManager;
        this.fragment = fragment;
        this.manager = manager;
    }

    @Override
    public void onResult(Object result) {
        // The cast happens before the lifecycle check, so the result must be a List or null.
        List tags = (List) result;
        if (host.isDestroyed() || host.isFinishing() || !activity.isAdded()) {
            Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
            return;
        }

        // Remove the overlay fragment
        androidx.fragment.app.FragmentTransaction transaction2 = fragmentManager.beginTransaction();
        transaction2.remove(fragment);
        // commitAllowingStateLoss lets the removal go through after the host has saved its state,
        // where a plain commit would throw.
        transaction2.commitAllowingStateLoss();

        if (manager instanceof ScheduleBackend) {
            ScheduleBackend.mergeSources(activity.sourceSettings.entries, tags);
        }

        Bundle args = new Bundle();
        args.putInt("sync_internal", activity.syncInterval);
        args.putParcelable("arg_source_settings", activity.sourceSettings);

        SetupActivity.EpgListFragment nextFragment = new SetupActivity.EpgListFragment();
        nextFragment.setArguments(args);
        GuidedStepSupportFragment.add(activity.fragmentManager, nextFragment);
    }
}

/*
 * Follows SourceSettingsCallback in DVR setup validation and receives the backend capabilities. On
 * success it enables button 100, removes the step fragment and copies the capability flags into
 * the shared source settings. It then continues either through a tag load handled by
 * FragmentSwapCallback or straight to InputSettingsFragment. A null result shows validation error
 * 11. Before any of this, SetupCancellationCheck is asked, and the result is dropped if the screen
 * is gone.
 */
package se.elvinix.tvlibrary.core.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.ui.BackStackTag;
import app.ui.FragmentTransactionAction;
import app.iptv.model.BackendCapabilities;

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
        // Checked before any UI work because the result can arrive after the user has left setup.
        if (cancellationCheck.isAvailable()) {
            Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
            return;
        }

        if (capabilities != null) {
            GuidedAction row = activity.findButtonActionById(100L);
            if (row != null) {
                row.setEnabled(true);

                // Force UI update
                new Handler(Looper.getMainLooper()).post(new LongRowNotifier(activity, row));
            }
            FragmentManager tmpFragmentManager = activity.fragmentManager;
            androidx.fragment.app.FragmentTransaction transaction = tmpFragmentManager.beginTransaction();
            transaction.remove(activity.stepFragment);
            // commitAllowingStateLoss keeps the removal from throwing when the host has already
            // saved its state.
            transaction.commitAllowingStateLoss();

            // The flags are copied before the argument bundles below are built, because the next
            // step receives sourceSettings through them.
            activity.sourceSettings.hasEpg = capabilities.hasEpg;
            activity.sourceSettings.supportsRecording = capabilities.supportsRecording;
            activity.sourceSettings.supportsTimeshift = capabilities.supportsTimeshift;
            activity.sourceSettings.multiRoom = capabilities.multiRoom;
            activity.sourceSettings.useProxy = capabilities.useProxy;
            activity.sourceSettings.autoDiscover = capabilities.autoDiscover;
            activity.sourceSettings.priority = capabilities.priority;

            // With the template enabled, a cover fragment is shown while tags load, and
            // FragmentSwapCallback then removes it and opens the EPG list step. Otherwise
            // InputSettingsFragment opens directly.
            if (activity.sourceSettings.template.showEpgSources) {
                FragmentManager curFragmentManager = activity.getParentFragmentManager();
                FragmentActivity host = activity.requireActivity();
                BackStackTag dummy = new BackStackTag();

                // The cover fragment dummy is handed to FragmentSwapCallback, which removes it
                // when it runs.
                androidx.fragment.app.FragmentTransaction transaction2 = FragmentTransactionAction.addFragment(curFragmentManager, android.R.id.content, dummy, null, 1);
                transaction2.commit();

                EpgSource manager = activity.sourceSettings.createSource(activity.requireActivity(), null, false);
                FragmentSwapCallback swapCallback = new FragmentSwapCallback(activity, host, curFragmentManager, dummy, manager);
                // When loadTags returns false, the swap callback is run here with null in place of
                // the tag list.
                if (!manager.loadTags(1, swapCallback)) {
                    swapCallback.onResult(null);
                }
            } else {
                Bundle args = new Bundle();
                args.putInt("sync_internal", activity.syncInterval);
                args.putParcelable("arg_source_settings", activity.sourceSettings);

                SetupActivity.InputSettingsFragment nextFragment = new SetupActivity.InputSettingsFragment();
                nextFragment.setArguments(args);
                GuidedStepSupportFragment.add(activity.fragmentManager, nextFragment);
            }
        } else {
            // A null capabilities result is reported as code 11, the same code the earlier
            // callbacks use when their load cannot start.
            SetupActivity.DvrSettingsFragment.showValidationError(activity, 11);
        }
    }
}

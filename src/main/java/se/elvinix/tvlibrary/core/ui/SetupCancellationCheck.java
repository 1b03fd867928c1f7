/*
 * isAvailable answers true when async setup results must be dropped. That is the case when the
 * activity is missing, destroyed or finishing, the fragment is detached, or the step fragment is
 * no longer in the fragment manager. The null check comes first, so the later calls never see a
 * null activity.
 */
package se.elvinix.tvlibrary.core.ui;

import app.settings2.Availability;

public final class SetupCancellationCheck implements Availability {
    public final SetupActivity.DvrSettingsFragment activity;

    public SetupCancellationCheck(SetupActivity.DvrSettingsFragment activity) {
        this.activity = activity;
    }

    @Override
    public boolean isAvailable() {
        return activity.getActivity() == null || activity.getActivity().isDestroyed() || activity.getActivity().isFinishing() || !activity.isAdded() || activity.fragmentManager.findFragmentById(activity.stepFragment.getId()) == null;
    }
}

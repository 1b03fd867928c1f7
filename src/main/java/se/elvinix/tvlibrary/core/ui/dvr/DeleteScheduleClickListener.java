/*
 * Handles the delete button of a schedule's details screen. After a purchase check it covers the
 * screen with an overlay fragment and asks the recording source to delete the schedule. It hands
 * DeleteScheduleCallback what that callback needs to remove the overlay and close the screen.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

import app.catalog.provider.RecordingSchedule;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.sourcefactory.ChannelKind;
import app.ui.BackStackTag;
import app.ui.FragmentTransactionAction;

import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

public final class DeleteScheduleClickListener implements View.OnClickListener {
    public final ScheduleActionPresenter presenter;
    public final RecordingSchedule schedule;

    public DeleteScheduleClickListener(ScheduleActionPresenter presenter, RecordingSchedule schedule) {
        this.presenter = presenter;
        this.schedule = schedule;
    }

    @Override
    public final void onClick(View view) {
        ScheduleActivity.ScheduleDetailsFragment fragment = presenter.fragment;
        // When DeviceUtils.checkPurchase returns false the click does nothing further, so no
        // overlay is shown and no delete starts.
        if(!DeviceUtils.checkPurchase(fragment.requireActivity(), fragment.mSyncInternal, LibUtils.getInstance().getPurchaseKey(), fragment.getString(R.string.notification_purchase_schedules))) {
            return;
        }

        FragmentActivity activity = fragment.requireActivity();

        // Show an overlay fragment while the async task is running
        FragmentManager fragmentManager = fragment.getParentFragmentManager();
        // The same tag object goes to the callback, which removes this overlay by it once the
        // delete reports back.
        BackStackTag backStackTag = new BackStackTag();
        androidx.fragment.app.FragmentTransaction transaction = FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, backStackTag, null, 1);
        transaction.commit();

        // The record source is built from the schedule's sourceId narrowed to int, and the delete
        // is keyed by scheduleId rather than by the row id.
        ChannelKind.createRecord(fragment.requireActivity(), new TvSettings(fragment.requireActivity()), null, schedule.sourceId.intValue())
                .deleteRecording(null, schedule.scheduleId, true, new DeleteScheduleCallback(this, activity, fragmentManager, backStackTag));
    }
}

package se.elvinix.tvlibrary.core.ui.dvr;

import android.view.View;

import androidx.fragment.app.k0_2;
import androidx.fragment.app.y_2;

import app.catalog.provider.RecordingSchedule;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import sources.TvSourceFactory;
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
        // Stops here when checkPurchase returns false. The string passed is the purchase
        // notification for schedules.
        if(!DeviceUtils.checkPurchase(fragment.M0(), fragment.mSyncInternal, LibUtils.getInstance().getPurchaseKey(), fragment.S0(R.string.notification_purchase_schedules))) {
            return;
        }

        y_2 activity = fragment.M0();

        // Show an overlay fragment while the async task is running
        k0_2 fragmentManager = fragment.Q0();
        BackStackTag backStackTag = new BackStackTag();
        androidx.fragment.app.a_2 transaction = FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, backStackTag, null, 1);
        transaction.g(false);

        // The source is chosen by schedule.sourceId, which must be non-null for intValue. The
        // schedule is deleted by its scheduleId, not by its row id.
        TvSourceFactory.getSource(fragment.M0(), new TvSettings(fragment.M0()), null, schedule.sourceId.intValue())
                .deleteSchedule(null, schedule.scheduleId, true, new DeleteScheduleCallback(this, activity, fragmentManager, backStackTag));
    }
}

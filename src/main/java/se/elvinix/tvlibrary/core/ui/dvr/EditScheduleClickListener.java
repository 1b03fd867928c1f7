/*
 * Opens ScheduleRecordingActivity for the clicked schedule, passing the fragment's sync_internal
 * value and the schedule's row id (schedule.id, not scheduleId) as schedule_id.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.Intent;
import android.view.View;

import app.catalog.provider.RecordingSchedule;

public final class EditScheduleClickListener implements View.OnClickListener {
    public final ScheduleActionPresenter presenter;
    public final RecordingSchedule schedule;

    public EditScheduleClickListener(ScheduleActionPresenter presenter, RecordingSchedule schedule) {
        this.presenter = presenter;
        this.schedule = schedule;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(presenter.fragment.requireActivity(), ScheduleRecordingActivity.class);
        intent.putExtra("sync_internal", presenter.fragment.mSyncInternal);
        intent.putExtra("schedule_id", schedule.id);
        presenter.fragment.startActivity(intent);

    }
}

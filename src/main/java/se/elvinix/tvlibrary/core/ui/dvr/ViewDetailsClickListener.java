/*
 * Opens ScheduleTimersActivity for the clicked schedule with the fragment's sync_internal value
 * and the schedule's row id as schedule_id; that activity finishes at once if the id is zero.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.Intent;
import android.view.View;

import app.catalog.provider.RecordingSchedule;

public final class ViewDetailsClickListener implements View.OnClickListener {
    public final ScheduleActionPresenter presenter;
    public final RecordingSchedule schedule;

    public ViewDetailsClickListener(ScheduleActionPresenter presenter, RecordingSchedule schedule) {
        this.presenter = presenter;
        this.schedule = schedule;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(presenter.fragment.requireActivity(), ScheduleTimersActivity.class);
        intent.putExtra("sync_internal", presenter.fragment.mSyncInternal);
        intent.putExtra("schedule_id", schedule.id);
        presenter.fragment.startActivity(intent);
    }
}

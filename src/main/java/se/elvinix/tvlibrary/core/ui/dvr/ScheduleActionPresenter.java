/*
 * Binds the three action buttons of a schedule details row: view the schedule's timers, edit it
 * and delete it. Each button gets a new listener that holds this presenter and the row's schedule.
 * Through the fragment field, the listeners reach the owning ScheduleDetailsFragment for its
 * activity and sync_internal value.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.leanback.widget.Presenter;

import app.catalog.provider.RecordingSchedule;
import app.dvr.PayloadRow;

import java.util.List;

import se.quanotec.sparkle.R;

public final class ScheduleActionPresenter extends DvrActivity.RecordingPresenter {
    public final ScheduleActivity.ScheduleDetailsFragment fragment;

    public ScheduleActionPresenter(ScheduleActivity.ScheduleDetailsFragment fragment, int themeResourceId) {
        super(themeResourceId);
        this.fragment = fragment;
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item, List<Object> payloads) {
        super.onBindViewHolder(viewHolder, item, payloads);
        Context context = fragment.requireActivity();
        if (context == null)
            return;

        // The item must be a PayloadRow whose payload is a RecordingSchedule, and the holder must
        // be a DvrDetailsViewHolder; anything else fails with a ClassCastException.
        RecordingSchedule schedule = (RecordingSchedule) ((PayloadRow) item).payload;

        DvrDetailsPresenter.DvrDetailsViewHolder holder = (DvrDetailsPresenter.DvrDetailsViewHolder) viewHolder;
        Button button1 = holder.action1Button;
        Button button2 = holder.action2Button;
        Button button3 = holder.action3Button;

        // Show view related timers button
        button1.setText(R.string.schedule_details_view);
        // Listeners are replaced on every bind, so a recycled holder acts on the schedule it
        // currently shows.
        button1.setOnClickListener(new ViewDetailsClickListener(this, schedule));
        button1.setVisibility(View.VISIBLE);

        // Show edit schedule button
        button2.setText(R.string.schedule_details_edit);
        button2.setOnClickListener(new EditScheduleClickListener(this, schedule));
        button2.setVisibility(View.VISIBLE);

        // Show delete schedule button
        button3.setText(R.string.schedule_details_delete);
        button3.setOnClickListener(new DeleteScheduleClickListener(this, schedule));
        button3.setVisibility(View.VISIBLE);
    }
}

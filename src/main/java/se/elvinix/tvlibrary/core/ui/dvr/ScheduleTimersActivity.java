/*
 * Lists the timers of one recording schedule in a single-column grid. The activity checks
 * schedule_id, then on a fresh start adds a ScheduleTimersFragment with the same schedule_id and
 * sync_internal. The fragment looks the schedule up in its own TvRepository and titles itself with
 * the schedule's title or a blocked-program text. It then listens for schedule and timer changes,
 * keeping in mTimersRow the timers that share the schedule's sourceId and scheduleId and dropping
 * others. A centered text shows while the row is empty, and the fragment finishes the activity
 * when the schedule is removed.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.VerticalGridPresenter;

import app.catalog.provider.RecordingSchedule;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import app.dvr.ChangeListener;
import app.dvr.TimerCardPresenter2;
import app.dvr.VisibilityRunnable;
import app.settings.KeyNavigationActivity;
import app.settings.TvSettings;
import app.tvrating.TvRatingManager;

import java.util.Objects;

import se.quanotec.sparkle.R;

public class ScheduleTimersActivity extends KeyNavigationActivity {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Owns mTimersRow, which holds only RecordingTimer items, and mEmptyView, which exists only
     * after onCreateView finds a FrameLayout root.
     */
    public static class ScheduleTimersFragment extends androidx.leanback.app.VerticalGridSupportFragment implements TvRepository.ScheduleListener, TvRepository.TimerListener {
        public RecordingSchedule mSchedule;
        public int mSyncInternal;
        public TvRepository mScheduleManager;
        public androidx.leanback.widget.ArrayObjectAdapter mTimersRow;
        public TextView mEmptyView;

        /**
         * Grid presenter that applies the schedule_timer_row_distance dimension as spacing between
         * items once the grid view holder is set up.
         */
        public static final class SpacedRowPresenter extends VerticalGridPresenter {
            public final Context mContext;

            public SpacedRowPresenter(FragmentActivity context) {
                this.mContext = context;
            }

            @Override
            public final void initializeGridViewHolder(VerticalGridPresenter.ViewHolder holder) {
                super.initializeGridViewHolder(holder);
                holder.getGridView().setItemSpacing(mContext.getResources().getDimensionPixelSize(R.dimen.schedule_timer_row_distance));
            }
        }

        @Override
        public final void onSchedulesAdded(RecordingSchedule... schedules) {}

        @Override
        public final void onSchedulesRemoved(RecordingSchedule... schedules) {
            for(RecordingSchedule schedule : schedules) {
                // Matches by row id; returning ends the loop since the activity is closing.
                if(schedule.id.equals(mSchedule.id)) {
                    requireActivity().finish();
                    return;
                }
            }
        }

        @Override
        public final void onSchedulesUpdated(RecordingSchedule... schedules) {}

        @Override
        public final void onTimersAdded(RecordingTimer... timers) {
            // The size before the batch decides whether the empty view needs rechecking, so a
            // batch with no matching timers leaves it alone.
            int itemCount = mTimersRow.size();
            for(RecordingTimer timer : timers) {
                // A timer belongs here only when both sourceId and scheduleId equal the
                // schedule's; Objects.equals lets two null scheduleIds count as equal.
                if (!timer.sourceId.equals(mSchedule.sourceId) || !Objects.equals(timer.scheduleId, mSchedule.scheduleId))
                    continue;

                // Added without looking for an existing entry with the same id.
                mTimersRow.add(timer);
            }

            if(mTimersRow.size() != itemCount)
                updateEmptyView(mTimersRow);
        }

        @Override
        public final void onTimersRemoved(RecordingTimer... timers) {
            int itemCount = mTimersRow.size();
            for(RecordingTimer timer : timers) {
                if (!timer.sourceId.equals(mSchedule.sourceId) || !Objects.equals(timer.scheduleId, mSchedule.scheduleId))
                    continue;

                int recordingIndex = indexOfTimer(mTimersRow, timer);
                // Timers already absent from the row are skipped.
                if (recordingIndex != -1)
                    mTimersRow.remove(mTimersRow.get(recordingIndex));
            }

            if(mTimersRow.size() != itemCount)
                updateEmptyView(mTimersRow);
        }

        /**
         * Moves timers in and out of the row: a matching timer is added or replaced by id, and a
         * non-matching one is removed if present, which covers a timer that now belongs to another
         * schedule. With two timers shown and an update that makes timer 5 stop matching, it is
         * removed, the size drops from 2 to 1 and updateEmptyView runs but keeps the text hidden.
         * A pure replacement keeps the size, so the empty view is left as it is.
         */
        @Override
        public final void onTimersUpdated(RecordingTimer... timers) {
            int itemCount = mTimersRow.size();
            for(RecordingTimer timer : timers) {
                if (timer.sourceId.equals(mSchedule.sourceId) && Objects.equals(timer.scheduleId, mSchedule.scheduleId)) {
                    int timerIndex = indexOfTimer(mTimersRow, timer);
                    if (timerIndex == -1)
                        mTimersRow.add(timer);
                    else mTimersRow.replace(timerIndex, timer);
                }
                else {
                    int recordingIndex = indexOfTimer(mTimersRow, timer);
                    if (recordingIndex != -1)
                        mTimersRow.remove(mTimersRow.get(recordingIndex));
                }
            }

            if(mTimersRow.size() != itemCount)
                updateEmptyView(mTimersRow);
        }

        /**
         * Matches by id. Returns -1 when no RecordingTimer in the row has that id.
         */
        public static int indexOfTimer(androidx.leanback.widget.ArrayObjectAdapter timersRow, RecordingTimer timer) {
            for(int i = 0; i < timersRow.size(); ++i) {
                if((timersRow.get(i) instanceof RecordingTimer) && ((RecordingTimer) timersRow.get(i)).id.equals(timer.id))
                    return i;
            }

            return -1;
        }

        /**
         * A zero or absent schedule_id finishes the activity before the repository exists, so
         * onDestroy has nothing to release.
         */
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load view parameters from the arguments
            mSyncInternal = requireArguments().getInt("sync_internal", DEFAULT_VALUE);
            long scheduleId = requireArguments().getLong("schedule_id", 0L);
            if(scheduleId == 0) {
                requireActivity().finish();
                return;
            }

            TvSettings.SettingsLiveData liveSettings = TvSettings.SettingsLiveData.getInstance(requireContext());
            // The observer is tied to this fragment's lifecycle, so it stops receiving settings
            // changes once the fragment is destroyed.
            liveSettings.liveData.observe(this, new ChangeListener(0, this));

            VerticalGridPresenter mRowPresenter = new SpacedRowPresenter(requireActivity());
            // One column makes the grid a vertical list of timer cards.
            mRowPresenter.setNumberOfColumns(1);
            setGridPresenter(mRowPresenter);

            androidx.leanback.widget.ClassPresenterSelector presenterSelector = new androidx.leanback.widget.ClassPresenterSelector();
            // Only RecordingTimer items have a presenter in this selector.
            presenterSelector.addClassPresenter(RecordingTimer.class, new TimerCardPresenter2(requireActivity(), this));
            mTimersRow = new androidx.leanback.widget.ArrayObjectAdapter(presenterSelector);

            setAdapter(mTimersRow);

            // Load related schedule
            mScheduleManager = new TvRepository(requireActivity());
            mSchedule = mScheduleManager.getSchedule(scheduleId);
            if(mSchedule == null) {
                requireActivity().finish();
                return;
            }

            String programTitle;
            // A schedule whose content rating is blocked shows the blocked-program string instead
            // of its title.
            if (TvRatingManager.getInstance().isRatingBlocked(requireActivity(), mSchedule.contentRating))
                programTitle = getString(R.string.epg_blocked_program);
            else programTitle = mSchedule.title;

            setTitle(programTitle);

            // mEmptyView is still null during onCreate, so this call has no effect; onCreateView
            // repeats it once the view exists.
            updateEmptyView(mTimersRow);

            // Listeners are registered only after mSchedule is set, since every callback compares
            // against it.
            mScheduleManager.scheduleListeners.add(this);
            mScheduleManager.addTimerListener(this);
            mScheduleManager.registerObservers();
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // The empty text is added only when the grid's root view is a FrameLayout; otherwise
            // mEmptyView stays null and updateEmptyView does nothing.
            if(view instanceof FrameLayout) {
                ViewGroup rootView = (ViewGroup) view;

                mEmptyView = new TextView(requireActivity());
                mEmptyView.setGravity(Gravity.CENTER);
                mEmptyView.setText(getString(R.string.schedule_timers_no_timers));
                rootView.addView(mEmptyView);

                updateEmptyView(mTimersRow);
            }

            return view;
        }

        /**
         * Wants the text visible only for an empty row; the change is posted to the main looper,
         * and only when the text exists and its current visibility differs, so repeated calls in
         * the same state post nothing.
         */
        public final void updateEmptyView(androidx.leanback.widget.ArrayObjectAdapter timersRow) {
            int visibility = timersRow.size() == 0 ? View.VISIBLE : View.GONE;
            if(mEmptyView != null && mEmptyView.getVisibility() != visibility) {
                new Handler(Looper.getMainLooper()).post(new VisibilityRunnable(this, visibility));
            }
        }

        @Override
        public final void onDestroy() {
            super.onDestroy();
            // Null when onCreate finished the activity early.
            if(mScheduleManager != null) {
                mScheduleManager.scheduleListeners.remove(this);
                mScheduleManager.removeTimerListener(this);
                mScheduleManager.unregisterObservers();
                mScheduleManager = null;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load view parameters from the extras in the intent
        int syncInternal = getIntent().getIntExtra("sync_internal", DEFAULT_VALUE);
        long scheduleId = getIntent().getLongExtra("schedule_id", 0L);
        if(scheduleId == 0) { // Missing parameter(s)
            finish();
            return;
        }

        setContentView(R.layout.schedule_timers);

        // Load required fragments
        if(savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putInt("sync_internal", syncInternal);
            args.putLong("schedule_id", scheduleId);

            androidx.fragment.app.Fragment schedulesFragment = new ScheduleTimersFragment();
            schedulesFragment.setArguments(args);

            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The fragment is added without a tag, and nothing here looks it up again.
            transaction.add(R.id.schedule_timers_details, schedulesFragment, null);
            transaction.commit();
        }
    }
}

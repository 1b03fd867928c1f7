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

import androidx.fragment.app.y_2;
import androidx.leanback.widget.TitleView$a;
import androidx.leanback.widget.b2_2;

import app.catalog.provider.RecordingSchedule;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import dvr.ChangeListener;
import dvr.TimerRowPresenter;
import app.dvr.VisibilityRunnable;
import app.settings.KeyNavigationActivity;
import app.settings.TvSettings;
import app.tvrating.TvRatingManager;

import java.util.Objects;

import se.quanotec.sparkle.R;

/**
 * Lists the timers of one schedule. Like ScheduleActivity, it needs a non-zero "schedule_id"
 * extra.
 */
public class ScheduleTimersActivity extends KeyNavigationActivity {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Keeps mTimersRow in step with TvRepository timer events filtered to this schedule, and
     * finishes the activity when the schedule is removed.
     */
    public static class ScheduleTimersFragment extends androidx.leanback.app.r_2 implements TvRepository.ScheduleListener, TvRepository.TimerListener {
        public RecordingSchedule mSchedule;
        public int mSyncInternal;
        public TvRepository mScheduleManager;
        public androidx.leanback.widget.b_2 mTimersRow;
        public TextView mEmptyView;

        /**
         * Row presenter that sets item spacing from R.dimen.schedule_timer_row_distance, read
         * through the context given at construction.
         */
        public static final class SpacedRowPresenter extends b2_2 {
            public final Context mContext;

            public SpacedRowPresenter(y_2 context) {
                this.mContext = context;
            }

            @Override
            public final void i(b2_2.c_2 holder) {
                super.i(holder);
                holder.u.setItemSpacing(mContext.getResources().getDimensionPixelSize(R.dimen.schedule_timer_row_distance));
            }
        }

        @Override
        public final void onSchedulesAdded(RecordingSchedule... schedules) {}

        @Override
        public final void onSchedulesRemoved(RecordingSchedule... schedules) {
            for(RecordingSchedule schedule : schedules) {
                // The loop stops at the first matching id, since the activity is already
                // finishing.
                if(schedule.id.equals(mSchedule.id)) {
                    M0().finish();
                    return;
                }
            }
        }

        @Override
        public final void onSchedulesUpdated(RecordingSchedule... schedules) {}

        @Override
        public final void onTimersAdded(RecordingTimer... timers) {
            // The size before the batch decides whether the empty view needs updating.
            int itemCount = mTimersRow.u.size();
            for(RecordingTimer timer : timers) {
                // A timer belongs here when its sourceId equals the schedule's and its scheduleId
                // matches; Objects.equals lets two null scheduleIds match. timer.sourceId must be
                // non-null.
                if (!timer.sourceId.equals(mSchedule.sourceId) || !Objects.equals(timer.scheduleId, mSchedule.scheduleId))
                    continue;

                mTimersRow.h(timer);
            }

            if(mTimersRow.u.size() != itemCount)
                updateEmptyView(mTimersRow);
        }

        @Override
        public final void onTimersRemoved(RecordingTimer... timers) {
            int itemCount = mTimersRow.u.size();
            for(RecordingTimer timer : timers) {
                if (!timer.sourceId.equals(mSchedule.sourceId) || !Objects.equals(timer.scheduleId, mSchedule.scheduleId))
                    continue;

                int recordingIndex = indexOfTimer(mTimersRow, timer);
                if (recordingIndex != -1)
                    mTimersRow.k(mTimersRow.u.get(recordingIndex));
            }

            if(mTimersRow.u.size() != itemCount)
                updateEmptyView(mTimersRow);
        }

        @Override
        public final void onTimersUpdated(RecordingTimer... timers) {
            int itemCount = mTimersRow.u.size();
            for(RecordingTimer timer : timers) {
                // A timer that no longer matches, for instance one moved to another schedule, is
                // taken out of the row if it is present.
                if (timer.sourceId.equals(mSchedule.sourceId) && Objects.equals(timer.scheduleId, mSchedule.scheduleId)) {
                    int timerIndex = indexOfTimer(mTimersRow, timer);
                    if (timerIndex == -1)
                        mTimersRow.h(timer);
                    else mTimersRow.m(timerIndex, timer);
                }
                else {
                    int recordingIndex = indexOfTimer(mTimersRow, timer);
                    if (recordingIndex != -1)
                        mTimersRow.k(mTimersRow.u.get(recordingIndex));
                }
            }

            // Only the size is compared, so an update that replaces entries without changing the
            // count leaves the empty view as it is.
            if(mTimersRow.u.size() != itemCount)
                updateEmptyView(mTimersRow);
        }

        /**
         * Matches by rowId. Returns -1 when no RecordingTimer in the row has that rowId.
         */
        public static int indexOfTimer(androidx.leanback.widget.b_2 timersRow, RecordingTimer timer) {
            for(int i = 0; i < timersRow.u.size(); ++i) {
                if((timersRow.u.get(i) instanceof RecordingTimer) && ((RecordingTimer) timersRow.u.get(i)).rowId.equals(timer.rowId))
                    return i;
            }

            return -1;
        }

        @Override
        public final void d1(Bundle savedInstanceState) {
            super.d1(savedInstanceState);

            // Load view parameters from the arguments
            mSyncInternal = x.getInt("sync_internal", DEFAULT_VALUE);
            long scheduleId = x.getLong("schedule_id", 0L);
            // 0 is the getLong default, so it means the argument is missing.
            if(scheduleId == 0) {
                M0().finish();
                return;
            }

            TvSettings.SettingsLiveData liveSettings = TvSettings.SettingsLiveData.getInstance(u1());
            liveSettings.liveData.f(this, new ChangeListener(0, this));

            b2_2 mRowPresenter = new SpacedRowPresenter(M0());
            mRowPresenter.k(1);
            E1(mRowPresenter);

            androidx.leanback.widget.k_2 presenterSelector = new androidx.leanback.widget.k_2();
            presenterSelector.c(RecordingTimer.class, new TimerRowPresenter(M0(), this));
            mTimersRow = new androidx.leanback.widget.b_2(presenterSelector);

            I0 = mTimersRow;
            // When K0 already exists, the row goes to it at once, and the saved position O0 is
            // restored unless it is -1.
            if(K0 != null) {
                J0.c(K0, mTimersRow);
                if (O0 != -1)
                    K0.u.setSelectedPosition(O0);
            }

            // Load related schedule
            mScheduleManager = new TvRepository(M0());
            mSchedule = mScheduleManager.getSchedule(scheduleId);
            if(mSchedule == null) {
                M0().finish();
                return;
            }

            String programTitle;
            // A schedule whose rating is blocked shows the placeholder title instead of its own.
            if (TvRatingManager.getInstance().isRatingBlocked(M0(), mSchedule.contentRating))
                programTitle = S0(R.string.epg_blocked_program);
            else programTitle = mSchedule.title;

            o0 = programTitle;
            if(q0 != null)
                ((TitleView$a) q0).this$0.setTitle(programTitle);

            // Runs here and again in e1, since the empty view may not exist yet; updateEmptyView
            // skips a null mEmptyView.
            updateEmptyView(mTimersRow);

            // Listeners are added last, only once mSchedule is known to be non-null, because every
            // callback reads it.
            mScheduleManager.scheduleListeners.add(this);
            mScheduleManager.addTimerListener(this);
            mScheduleManager.registerObservers();
        }

        @Override
        public final View e1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.e1(inflater, container, savedInstanceState);
            // The empty view is only added to a FrameLayout root. Otherwise mEmptyView stays null
            // and no empty state is shown.
            if(view instanceof FrameLayout) {
                ViewGroup rootView = (ViewGroup) view;

                mEmptyView = new TextView(M0());
                mEmptyView.setGravity(Gravity.CENTER);
                mEmptyView.setText(S0(R.string.schedule_timers_no_timers));
                rootView.addView(mEmptyView);

                updateEmptyView(mTimersRow);
            }

            return view;
        }

        public final void updateEmptyView(androidx.leanback.widget.b_2 timersRow) {
            // Visible only when the row holds no entries.
            int visibility = timersRow.u.size() == 0 ? View.VISIBLE : View.GONE;
            if(mEmptyView != null && mEmptyView.getVisibility() != visibility) {
                // The change is posted to the main looper so this can be called from any thread.
                // The visibility read here is the current one, so two calls made before the post
                // runs may both post.
                new Handler(Looper.getMainLooper()).post(new VisibilityRunnable(this, visibility));
            }
        }

        @Override
        public final void f1() {
            super.f1();
            // Clearing mScheduleManager makes a repeat call skip this block.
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

            androidx.fragment.app.s_2 schedulesFragment = new ScheduleTimersFragment();
            schedulesFragment.y1(args);

            androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(y());
            // No tag is given, so nothing looks this fragment up by tag.
            transaction.d(R.id.schedule_timers_details, schedulesFragment, null, 1);
            transaction.g(false);
        }
    }
}

/*
 * Shows one recording schedule. The activity reads schedule_id and sync_internal from its intent,
 * adds a background fragment and a ScheduleDetailsFragment into the same container, and loads the
 * schedule itself. ScheduleDetailsFragment loads the schedule again on its own, keeps a row of
 * recordings that belong to it and changes that row as program callbacks arrive. The activity's
 * timer callbacks push its loaded schedule into both fragments through refreshDetailFragments, and
 * removing the schedule finishes the activity. Each side uses its own TvRepository and releases
 * its listeners and observers in onDestroy.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.leanback.widget.ListRow;

import app.catalog.provider.ChannelItem;
import app.catalog.provider.RecordingSchedule;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import app.dvr.RecordingCardPresenter;
import app.dvr.ScheduleLayoutListener;
import app.settings.KeyNavigationActivity;

import se.quanotec.sparkle.R;

public class ScheduleActivity extends KeyNavigationActivity implements TvRepository.ScheduleListener, TvRepository.TimerListener {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Details fragment for one schedule; its presenter supplies the action buttons, and
     * mRecordingsRow holds ChannelItem entries whose programId matches the schedule's sourceId and
     * whose intentUri matches its scheduleId.
     */
    public static class ScheduleDetailsFragment extends DvrActivity.HeaderFragment implements TvRepository.ProgramListener {
        public static final int DEFAULT_VALUE = 0;

        /**
         * Sync value from the arguments, defaulting to DEFAULT_VALUE; the action buttons forward
         * it in their intents and broadcasts.
         */
        public int mSyncInternal;

        public RecordingSchedule mSchedule;
        public ListRow mDetailsAdapter;
        public androidx.leanback.widget.ArrayObjectAdapter mRecordingsRow;

        public TvRepository mScheduleManager;

        /**
         * Each action button listener reads this fragment from the returned presenter, which is
         * how clicks reach mSyncInternal and the activity.
         */
        @Override
        public final DvrDetailsPresenter createPresenter(int themeResourceId) {
            return new ScheduleActionPresenter(this, themeResourceId);
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load view parameters from the arguments
            mSyncInternal = requireArguments().getInt("sync_internal", DEFAULT_VALUE);
            // A zero schedule_id, which is also the default when the argument is absent, finishes
            // the activity before any repository is created, so mScheduleManager stays null.
            long scheduleId = requireArguments().getLong("schedule_id", 0L);
            if (scheduleId == 0) {
                requireActivity().finish();
                return;
            }

            setOnItemViewClickedListener(new ScheduleClickListener(this));

            // Load the schedule
            mScheduleManager = new TvRepository(requireActivity());
            mSchedule = mScheduleManager.getSchedule(scheduleId);
            if (mSchedule == null) { // Schedule not found
                requireActivity().finish();
                return;
            }

            // Create the adapter for the recordings related to the schedule
            mRecordingsRow = new androidx.leanback.widget.ArrayObjectAdapter(new RecordingCardPresenter(mSyncInternal, R.style.Theme_TvLibrary_Card_DvrItem_Related, true));

            androidx.leanback.widget.HeaderItem header = new androidx.leanback.widget.HeaderItem(0, getString(R.string.schedule_details_recordings));
            // The details row pairs the header with the recordings adapter, which starts empty
            // here.
            mDetailsAdapter = new ListRow(header, mRecordingsRow);
            // ScheduleRefreshRunnable runs on a later turn of this thread's looper, after this method
            // has returned.
            new android.os.Handler().post(new ScheduleRefreshRunnable(this));
        }

        /**
         * Linear search comparing the rowId of ChannelItem entries, skipping other item types; for
         * a row [A rowId 3, B rowId 7] searched with rowId 7 it returns 1, and -1 means no match.
         */
        public static int indexOfRecording(androidx.leanback.widget.ArrayObjectAdapter recordingsRow, ChannelItem channelItem) {
            for (int i = 0; i < recordingsRow.size(); ++i) {
                if ((recordingsRow.get(i) instanceof ChannelItem) && ((ChannelItem)recordingsRow.get(i)).rowId.equals(channelItem.rowId))
                    return i;
            }

            return -1;
        }

        @Override
        public final void onDestroy() {
            // Null when onCreate returned early, in which case there is nothing to release.
            if (mScheduleManager != null) {
                mScheduleManager.removeProgramListener(this);
                mScheduleManager.unregisterObservers();
                mScheduleManager = null;
            }
            super.onDestroy();
        }

        /**
         * Adds or replaces each matching program by rowId, so an update for a recording not yet
         * shown inserts it; ScheduleRowUpdater is posted after every batch, even when no program
         * matched.
         */
        @Override
        public final void onProgramsUpdated(ChannelItem... programs) {
            for (ChannelItem channelItem : programs) {
                if (!channelItem.programId.equals(mSchedule.sourceId) || (channelItem.intentUri == null) || !channelItem.intentUri.equals(mSchedule.scheduleId))
                    continue;

                int recordingIndex = indexOfRecording(mRecordingsRow, channelItem);
                if (recordingIndex == -1)
                    mRecordingsRow.add(channelItem);
                else mRecordingsRow.replace(recordingIndex, channelItem);
            }

            new Handler().post(new ScheduleRowUpdater(this));
        }

        /**
         * Appends matching programs without looking for an entry with the same rowId, then posts
         * ScheduleRowUpdater.
         */
        @Override
        public final void onProgramsAdded(ChannelItem... programs) {
            for (ChannelItem channelItem : programs) {
                if (!channelItem.programId.equals(mSchedule.sourceId) || (channelItem.intentUri == null) || !channelItem.intentUri.equals(mSchedule.scheduleId))
                    continue;

                mRecordingsRow.add(channelItem);
            }

            new Handler().post(new ScheduleRowUpdater(this));
        }

        /**
         * Removes matching programs found by rowId; ones not in the row are ignored.
         */
        @Override
        public final void onProgramsRemoved(ChannelItem... programs) {
            for (ChannelItem channelItem : programs) {
                if (!channelItem.programId.equals(mSchedule.sourceId) || (channelItem.intentUri == null) || !channelItem.intentUri.equals(mSchedule.scheduleId))
                    continue;

                int recordingIndex = indexOfRecording(mRecordingsRow, channelItem);
                if (recordingIndex != -1)
                    mRecordingsRow.remove(mRecordingsRow.get(recordingIndex));
            }

            new Handler().post(new ScheduleRowUpdater(this));
        }
    };

    public RecordingSchedule mSchedule;
    public TvRepository mScheduleManager;

    @Override
    public final void onSchedulesAdded(RecordingSchedule... schedules) {}

    /**
     * Compares by row id, not scheduleId, and finishes the activity when the shown schedule is
     * among those removed.
     */
    @Override
    public final void onSchedulesRemoved(RecordingSchedule... schedules) {
        for (RecordingSchedule schedule : schedules) {
            if (schedule.id.equals(mSchedule.id))
                finish();
        }
    }

    @Override
    public final void onSchedulesUpdated(RecordingSchedule... schedules) {}

    /**
     * Any timer whose scheduleId equals the schedule's triggers a single refresh for the whole
     * batch; other timers are ignored.
     */
    @Override
    public final void onTimersAdded(RecordingTimer... timers) {
        boolean updateUi = false;
        for (RecordingTimer timer : timers) {
            if (mSchedule.scheduleId.equals(timer.scheduleId))
                updateUi = true;
        }
        if (updateUi)
            refreshDetailFragments();
    }

    /**
     * Removal and update are handled exactly like addition: one matching timer refreshes both
     * fragments.
     */
    @Override
    public final void onTimersRemoved(RecordingTimer... timers) { onTimersAdded(timers); }

    @Override
    public final void onTimersUpdated(RecordingTimer... timers) { onTimersAdded(timers); }

    /**
     * Fragments are added only on a fresh start, since after recreation the fragment manager
     * restores them under the same tags; the schedule lookup and the layout listener run every
     * time.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load view parameters from the extras in the intent
        int syncInternal = getIntent().getIntExtra("sync_internal", DEFAULT_VALUE);
        long scheduleId = getIntent().getLongExtra("schedule_id", 0L);
        if (scheduleId == 0) { // Missing parameter(s)
            finish();
            return;
        }

        setContentView(R.layout.dvr_item);

        // Load required fragments
        if (savedInstanceState == null) {
            Bundle fragmentArgs = new Bundle();
            // Both fragments receive this same Bundle, so they read identical sync_internal and
            // schedule_id values.
            fragmentArgs.putInt("type", 1);
            fragmentArgs.putInt("sync_internal", syncInternal);
            fragmentArgs.putLong("schedule_id", scheduleId);

            androidx.fragment.app.Fragment backgroundFragment = new DvrActivity.BackgroundFragment();
            backgroundFragment.setArguments(fragmentArgs);

            androidx.fragment.app.FragmentTransaction backgroundTransaction = getSupportFragmentManager().beginTransaction();
            backgroundTransaction.add(R.id.dvr_item_details, backgroundFragment, "background_fragment");
            backgroundTransaction.commit();

            androidx.fragment.app.Fragment detailsFragment = new ScheduleDetailsFragment();
            detailsFragment.setArguments(fragmentArgs);

            androidx.fragment.app.FragmentTransaction detailsTransaction = getSupportFragmentManager().beginTransaction();
            detailsTransaction.add(R.id.dvr_item_details, detailsFragment, "details_fragment");
            detailsTransaction.commit();
        }

        // Load schedule
        mScheduleManager = new TvRepository(this);
        mSchedule = mScheduleManager.getSchedule(scheduleId);
        // If the schedule no longer exists the activity closes, even though the fragments were
        // already committed.
        if (mSchedule == null) {
            finish();
            return;
        }

        View detailsView = findViewById(R.id.dvr_item_details);
        detailsView.getViewTreeObserver().addOnGlobalLayoutListener(new ScheduleLayoutListener(this, detailsView));
    }

    @Override
    public final void onDestroy() {
        if (mScheduleManager != null) {
            mScheduleManager.removeTimerListener(this);
            mScheduleManager.scheduleListeners.remove(this);
            mScheduleManager.unregisterObservers();
            mScheduleManager = null;
        }

        super.onDestroy();
    }

    /**
     * Looks the fragments up by the tags used in onCreate and hands each the schedule loaded by
     * the activity; a fragment not yet added is skipped.
     */
    public final void refreshDetailFragments() {
        DvrActivity.BackgroundFragment backgroundFragment = (DvrActivity.BackgroundFragment) getSupportFragmentManager().findFragmentByTag("background_fragment");
        if (backgroundFragment != null)
            backgroundFragment.setSchedule(mSchedule);

        DvrActivity.HeaderFragment headerFragment = (ScheduleDetailsFragment) getSupportFragmentManager().findFragmentByTag("details_fragment");
        if (headerFragment != null)
            headerFragment.setSchedule(mSchedule);
    }
}

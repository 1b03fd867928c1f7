/*
 * Shows one program's details screen and lets the user schedule recordings for it. The activity
 * reads PROGRAM_ID and sync_internal from its intent, stacks a background fragment and a
 * ProgramDetailsFragment in one container with a shared argument bundle, and checks that the
 * program exists. The details fragment loads the program and its channel again through its own
 * TvRepository, keeps the matching RecordingTimer current through the repository's timer
 * callbacks, and refreshes its details when it changes. The static addTimer and addSeriesTimer are
 * what the click listeners call; both check purchase state, push a fragment under a new
 * BackStackTag, then call the EPG source for the program's category.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.ContentUris;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

import app.db.ProgramContract;
import app.dvr.ProgramLayoutListener;
import app.dvr.ProgramRecordCallback;
import app.dvr.ProgramScheduleCallback;
import app.epg2.EpgSource;
import app.catalog.provider.Channel;
import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import app.settings.BaseActivity;
import app.settings.KeyNavigationActivity;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.sourcefactory.ChannelKind;
import app.ui.BackStackTag;
import app.ui.FragmentTransactionAction;

import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

/**
 * Host activity for the details screen; it finishes itself when the intent has no program id or
 * the id finds no recording.
 */
public class ProgramActivity extends KeyNavigationActivity {
    public static final int DEFAULT_FLAG = 0;

    /**
     * Program read in onCreate from the PROGRAM_ID row; null when that lookup found nothing and
     * the activity finished.
     */
    public ContentItem program;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras default to 0, and a PROGRAM_ID of 0 is treated as absent.
        int syncInternal = getIntent().getIntExtra("sync_internal", 0);
        long programId = getIntent().getLongExtra("PROGRAM_ID", 0);

        // Finishing before setContentView means an invalid id creates no layout, fragments or
        // layout listener.
        if (programId == 0) {
            finish();
            return;
        }

        setContentView(R.layout.dvr_item);

        // The same bundle is set on both fragments, so the details fragment also receives type 1
        // alongside the id and sync flag.
        Bundle backgroundArgs = new Bundle();
        backgroundArgs.putInt("type", 1);
        backgroundArgs.putInt("sync_internal", syncInternal);
        backgroundArgs.putLong("PROGRAM_ID", programId);

        DvrActivity.BackgroundFragment backgroundFragment = new DvrActivity.BackgroundFragment();
        backgroundFragment.setArguments(backgroundArgs);

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        // The background fragment is committed in its own transaction before the details fragment,
        // and both use R.id.dvr_item_details.
        fragmentTransaction.add(R.id.dvr_item_details, backgroundFragment, "background_fragment");
        fragmentTransaction.commit();

        ProgramDetailsFragment detailsFragment = new ProgramDetailsFragment();
        detailsFragment.setArguments(backgroundArgs);

        supportFragmentManager = getSupportFragmentManager();
        fragmentTransaction = supportFragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dvr_item_details, detailsFragment, "details_fragment");
        fragmentTransaction.commit();

        // The activity loads the program independently of the fragment; both transactions are
        // already committed when a null result makes it finish.
        TvRepository repository = new TvRepository(this);
        program = repository.getRecording(ContentUris.withAppendedId(ProgramContract.CONTENT_URI, programId));
        if (program == null) {
            finish();
            return;
        }

        // The layout listener watches the details container and is given this activity.
        View decorView = findViewById(R.id.dvr_item_details);
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ProgramLayoutListener(this, decorView));
    }

    /**
     * Fragment showing the details and recording actions of a single program.
     */
    public static class ProgramDetailsFragment extends DvrActivity.HeaderFragment implements TvRepository.TimerListener {
        /**
         * syncInternal comes from the arguments and is handed to DeviceUtils.checkPurchase by
         * addTimer and addSeriesTimer.
         */
        public static final int DEFAULT_SYNC_INTERNAL = 0;
        public TvRepository repository;
        public int syncInternal;
        public ContentItem program;
        /**
         * Timer last reported for this program by the repository callbacks; null until one matches
         * and again after a matching removal.
         */
        public RecordingTimer timer;
        /**
         * Channel info for program.channelId, read by the presenter before it offers recording;
         * null is treated as not prohibited.
         */
        public Channel timerRule;

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            syncInternal = requireArguments().getInt("sync_internal", DEFAULT_SYNC_INTERNAL);
            long programId = requireArguments().getLong("PROGRAM_ID", 0);

            // Repeats the activity's id and lookup checks because the fragment loads its own copy;
            // on failure it finishes the host and leaves repository null.
            if (programId == 0) {
                requireActivity().finish();
                return;
            }

            repository = new TvRepository(requireActivity());
            program = repository.getRecording(ContentUris.withAppendedId(ProgramContract.CONTENT_URI, programId));
            if (program == null) {
                requireActivity().finish();
                return;
            }

            timerRule = repository.getChannelInfoById(program.channelId);

            // A Handler made here uses this thread's looper, so the refresh runnable runs after
            // onCreate returns rather than inside it.
            new Handler().post(new ProgramRefreshRunnable(this));
        }

        @Override
        public final void onDestroy() {
            // repository is null when onCreate returned early, so cleanup is skipped then; nulling
            // it afterwards stops later use of the released repository.
            if (repository != null) {
                repository.removeTimerListener(this);
                repository.unregisterObservers();
                repository = null;
            }

            super.onDestroy();
        }

        @Override
        public final DvrDetailsPresenter createPresenter(int actionId) {
            return new ProgramDetailsPresenter(this, actionId);
        }

        @Override
        public final void onTimersAdded(RecordingTimer... timers) {
            for (RecordingTimer timer : timers) {
                if (isTimerForProgram(program, timer)) {
                    this.timer = timer;
                    refreshDetails(program);
                }
            }
        }

        @Override
        public final void onTimersRemoved(RecordingTimer ... timers) {
            for (RecordingTimer timer : timers) {
                if (isTimerForProgram(program, timer)) {
                    this.timer = null;
                    refreshDetails(program);
                }
            }
        }

        @Override
        public final void onTimersUpdated(RecordingTimer... timers) {
            for (RecordingTimer timer : timers) {
                if (isTimerForProgram(program, timer)) {
                    this.timer = timer;
                    refreshDetails(program);
                }
            }
        }

        /**
         * A null program, timer or contentId gives false; program.channelId is not null-checked
         * before equals. Example: channel ids both 7 and contentId equal to the timer's programId
         * gives true, while a differing channel gives false.
         */
        public static boolean isTimerForProgram(ContentItem program, RecordingTimer timer) {
            return program != null && timer != null && program.channelId.equals(timer.channelId) && program.contentId != null && program.contentId.equals(timer.programId);
        }

        /**
         * Returns early when the purchase check fails or, for BaseActivity hosts only,
         * requestPermissions(0) fails; either way no fragment is added. Otherwise it adds a
         * fragment over android.R.id.content under a fresh BackStackTag, then asks the category's
         * EPG source to schedule (showOptions true, ProgramRecordCallback) or search (false,
         * ProgramScheduleCallback). Both callbacks get the same manager and tag.
         */
        public static void addTimer(final ProgramDetailsFragment fragment, final ContentItem program, final boolean showOptions) {
            FragmentActivity activity = fragment.requireActivity();

            if (!DeviceUtils.checkPurchase(activity, fragment.syncInternal, LibUtils.getInstance().getNativeValueA(), fragment.getString(R.string.notification_purchase_timers))) {
                return;
            }

            if (activity instanceof BaseActivity && !((BaseActivity) activity).requestPermissions(0)) {
                return;
            }

            FragmentManager supportFragmentManager = fragment.getParentFragmentManager();
            BackStackTag backStackTag = new BackStackTag();
            FragmentTransactionAction.addFragment(supportFragmentManager, android.R.id.content, backStackTag, null, 1).commit();

            // program.categoryId is unboxed, so it must be non-null; when createRecord returns
            // null no request is made.
            EpgSource epgSource = ChannelKind.createRecord(fragment.requireActivity(), new TvSettings(fragment.requireActivity()), null, program.categoryId.intValue());
            if (epgSource != null) {
                if (showOptions) {
                    // The channel name is resolved per call through ContentHelper;
                    // scheduleRecording gets null for three arguments searchPrograms lacks, while
                    // only searchPrograms receives the description.
                    epgSource.scheduleRecording(program.movieId, program.contentId, program.title, program.posterArtUri, program.sortKey, program.durationMillis, null, null, null, program.genres, program.previewVideoUri, ContentHelper.getChannelDisplayName(fragment.requireActivity(), program), program.startTime, program.endTime, new ProgramRecordCallback(fragment, activity, supportFragmentManager, backStackTag, program));
                } else {
                    epgSource.searchPrograms(program.movieId, program.contentId, program.title, program.posterArtUri, program.sortKey, program.durationMillis, program.genres, program.previewVideoUri, ContentHelper.getChannelDisplayName(fragment.requireActivity(), program), program.description, program.startTime, program.endTime, new ProgramScheduleCallback(fragment, activity, supportFragmentManager, backStackTag, epgSource, program));
                }
            }
        }

        /**
         * Does the same purchase check and fragment push as addTimer, with no permission request,
         * then calls deleteRecording with fragment.timer's timerId and scheduleId, passing replace
         * to both the source and ProgramRecordTaskCallback. fragment.timer is read directly, so it
         * must be non-null here.
         */
        public static void addSeriesTimer(final ProgramDetailsFragment fragment, final ContentItem program, final boolean replace) {
            FragmentActivity activity = fragment.requireActivity();

            if (!DeviceUtils.checkPurchase(activity, fragment.syncInternal, LibUtils.getInstance().getNativeValueA(), fragment.getString(R.string.notification_purchase_timers))) {
                return;
            }

            FragmentManager supportFragmentManager = fragment.getParentFragmentManager();
            BackStackTag backStackTag = new BackStackTag();
            FragmentTransactionAction.addFragment(supportFragmentManager, android.R.id.content, backStackTag, null, 1).commit();

            EpgSource epgSource = ChannelKind.createRecord(fragment.requireActivity(), new TvSettings(fragment.requireActivity()), null, program.categoryId.intValue());
            if (epgSource != null) {
                RecordingTimer timer = fragment.timer;
                epgSource.deleteRecording(timer.timerId, timer.scheduleId, replace, new ProgramRecordTaskCallback(fragment, activity, supportFragmentManager, backStackTag, replace));
            }
        }
    }
}

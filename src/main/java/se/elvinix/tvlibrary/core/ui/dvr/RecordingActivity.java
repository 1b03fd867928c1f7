/*
 * Shows the details of one recorded program on a TV screen. The activity reads the recording id
 * and sync flag from its intent, adds a background fragment and a details fragment that get the
 * same arguments, and loads the recording from the recorded-program content provider. The details
 * fragment wires the watch, reset and delete-or-stop-recording buttons. It also keeps a related
 * row of recordings whose description starts with this one's. The activity and the fragment each
 * hold their own TvRepository and react to its program callbacks, and both release listeners and
 * observers on destroy.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;

import app.catalog.provider.ChannelItem;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import app.db.RecordedProgramContract;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.dvr.PayloadRow;
import app.dvr.RecordingCardPresenter;
import app.dvr.RecordingDeleteCallback;
import app.dvr.RecordingLayoutListener;
import app.settings.KeyNavigationActivity;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.sourcefactory.ChannelKind;
import app.ui.BackStackTag;
import app.ui.FragmentTransactionAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.tvlibrary.core.ui.PlayerActivity;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

/**
 * Host screen for one recording. It finishes itself when the id is missing, when the provider
 * returns no program, or when its program is removed.
 */
public class RecordingActivity extends KeyNavigationActivity implements TvRepository.ProgramListener {

    public static final int DEFAULT_TYPE = 0;

    /**
     * Loaded in onCreate from the content provider. It is replaced when an update with the same
     * rowId arrives, and is handed to both fragments by refreshFragments.
     */
    public ChannelItem recording;

    /**
     * Created in onCreate and set to null in onDestroy, so a finish that happens before it exists
     * skips the cleanup.
     */
    public TvRepository repository;

    /**
     * Details pane that repeats the id lookup from its own arguments, so the recording it holds is
     * loaded separately from the activity's copy.
     */
    public static class RecordingDetailsFragment extends DvrActivity.HeaderFragment implements TvRepository.ProgramListener, TvRepository.TimerListener {

        public static final int DEFAULT_TYPE = 0;

        public ChannelItem recording;

        public TvRepository repository;
        /**
         * Row of related recordings built in onCreate; the program callbacks fill its adapter with
         * ChannelItem entries.
         */
        public ListRow relatedRow;
        public androidx.leanback.widget.ArrayObjectAdapter relatedAdapter;

        /**
         * The sync_internal argument, which is passed on to purchase checks, the card presenter
         * and the player intent.
         */
        public int syncInternal;

        /**
         * Matches by rowId rather than by object identity, so a fresh ChannelItem with the same
         * rowId finds the old entry; entries that are not ChannelItems are skipped. For example,
         * an adapter holding rowIds 7 and 12 returns 1 for a lookup of 12, and returns -1 when
         * nothing matches.
         */
        public static int indexOfRecording(androidx.leanback.widget.ArrayObjectAdapter adapter, ChannelItem item) {
            for (int i = 0; i < adapter.size(); i++) {
                if (adapter.get(i) instanceof ChannelItem) {
                    ChannelItem checkItem = (ChannelItem)adapter.get(i);
                    if (checkItem.rowId.equals(item.rowId))
                        return i;
                }
            }
            return -1;
        }

        /**
         * The use_default_player preference picks the player: the external DVR playback activity
         * named by the component, or the app's own PlayerActivity opened on the recorded-program
         * URI. Either way, the stored position in weight is sent only when resume is set and
         * weight is positive.
         */
        public static void startPlayback(RecordingDetailsFragment fragment, ChannelItem recording, boolean resume) {
            TvSettings settings = new TvSettings(fragment.requireActivity());
            if (settings.preferences.getBoolean("use_default_player", false)) {
                Intent intent = new Intent();
                ComponentName componentName = new ComponentName("com.google.android.tv", "com.android.tv.dvr.ui.playback.DvrPlaybackActivity");
                intent.setComponent(componentName);
                intent.putExtra("recorded_program_id", recording.rowId);
                if (resume && recording.weight != null && recording.weight > 0)
                    intent.putExtra("recorded_program_seek_time", recording.weight);
                try {
                    fragment.startActivityForResult(intent, 0);
                } catch (ActivityNotFoundException e) {
                    Log.e("se.elvinix.tvlibrary.core.ui.dvr.RecordingActivity$a", "Unable to find activity", e);
                    FirebaseCrashlytics.getInstance().log("Unable to find activity");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Context context = fragment.requireActivity();
                    try {
                        Intent storeIntent = new Intent("android.intent.action.VIEW");
                        storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tv"));
                        // Pinning the store package sends the VIEW intent to the store app; if
                        // that app is missing too, the second exception is swallowed and only the
                        // message below appears.
                        storeIntent.setPackage("com.android.vending");
                        context.startActivity(storeIntent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                    DeviceUtils.showMessage(fragment.requireActivity(), fragment.getString(R.string.notification_live_channels_required), null);
                }
            } else {
                Intent intent = new Intent(fragment.requireActivity(), PlayerActivity.class);
                // The recording's rowId is appended to the content URI as its last path segment,
                // so the player receives the id in the data URI instead of as an extra.
                intent.setData(ContentUris.withAppendedId(RecordedProgramContract.CONTENT_URI, recording.rowId));
                intent.putExtra("sync_internal", fragment.syncInternal);
                intent.putExtra("playback_type", 1);
                if (resume && recording.weight != null && recording.weight > 0)
                    intent.putExtra("playback_position", recording.weight);
                fragment.requireActivity().startActivity(intent);
            }
        }

        @Override
        public DvrDetailsPresenter createPresenter(int type) {
            return new DvrActivity.RecordingPresenter(type) {
                @Override
                public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item, List<Object> payloads) {
                    super.onBindViewHolder(viewHolder, item, payloads);
                    RecordingDetailsFragment fragment = RecordingDetailsFragment.this;
                    // Binding can run after the fragment has detached; the string lookups and
                    // handlers below need an attached activity, so binding stops early without
                    // one.
                    if (fragment.getActivity() == null)
                        return;
                    final DvrDetailsPresenter.DvrDetailsViewHolder detailsViewHolder = (DvrDetailsPresenter.DvrDetailsViewHolder)viewHolder;
                    final ChannelItem channelItem = (ChannelItem)((PayloadRow)item).payload;
                    // Resume is offered only when a positive weight is below startTime minus five
                    // seconds. For example, weight 3000 with startTime 10000 gives 3000 < 5000, so
                    // the button reads resume; weight 6000 would not.
                    boolean resume = channelItem.weight != null && channelItem.weight > 0 && channelItem.weight < (channelItem.startTime - (5 * 1000));
                    Button watchButton = detailsViewHolder.action1Button;
                    Button resetButton = detailsViewHolder.action2Button;
                    Button recordButton = detailsViewHolder.action3Button;

                    watchButton.setText(resume ? fragment.getString(R.string.recording_details_resume_watch) : fragment.getString(R.string.recording_details_watch));
                    boolean startResume = resume;
                    watchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each action first passes DeviceUtils.checkPurchase; when it returns
                            // false, the click has no effect.
                            if (DeviceUtils.checkPurchase(fragment.requireActivity(), fragment.syncInternal, LibUtils.getInstance().getPurchaseData(), null)) {
                                startPlayback(fragment, channelItem, startResume);
                            }
                        }
                    });
                    watchButton.setVisibility(View.VISIBLE);
                    // Reset plays from the start by calling startPlayback with resume false; the
                    // button is hidden when there is no position to resume.
                    if (resume) {
                        resetButton.setText(fragment.getString(R.string.recording_details_reset_watch));
                        resetButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (DeviceUtils.checkPurchase(fragment.requireActivity(), fragment.syncInternal, LibUtils.getInstance().getPurchaseData(), null)) {
                                    startPlayback(fragment, channelItem, false);
                                }
                            }
                        });
                        resetButton.setVisibility(View.VISIBLE);
                    } else
                        resetButton.setVisibility(View.GONE);
                    // While startTime plus sortKey is still later than the clock, a matching timer
                    // turns the third button into stop recording. For example, startTime 1000 and
                    // sortKey 500 with a clock of 1200 still qualifies.
                    if (channelItem.startTime + channelItem.sortKey > System.currentTimeMillis()) {
                        // The timer is searched among all timers in the repository, matched to
                        // this item by ContentHelper.findRecordForKey.
                        final RecordingTimer timer = ContentHelper.findRecordForKey(channelItem, fragment.repository.getAllTimers());
                        if (timer != null) {
                            recordButton.setText(fragment.getString(R.string.recording_details_stop_recording));
                            recordButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!DeviceUtils.checkPurchase(fragment.requireActivity(), fragment.syncInternal, LibUtils.getInstance().getPurchaseData(), fragment.getString(R.string.notification_purchase_timers)))
                                        return;
                                    androidx.fragment.app.FragmentActivity activity = fragment.requireActivity();
                                    FragmentManager fragmentManager = fragment.getParentFragmentManager();
                                    BackStackTag tag = new BackStackTag();
                                    // A fragment tagged with a new BackStackTag is added over the
                                    // content view before the delete starts. The same tag, manager
                                    // and timer go to RecordingDeleteCallback, which receives the
                                    // result of the delete.
                                    FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, tag, null, 1).commit();
                                    // The recorder is created for the timer's source id, and the
                                    // delete is aimed at the timer's timerId and scheduleId.
                                    ChannelKind.createRecord(fragment.requireActivity(), new TvSettings(fragment.requireActivity()), null, timer.sourceId.intValue())
                                            .deleteRecording(timer.timerId, timer.scheduleId, false, new RecordingDeleteCallback(fragment, activity, fragmentManager, tag, timer));
                                }
                            });
                            recordButton.setVisibility(View.VISIBLE);
                            // Returning here skips the delete wiring below, so the button keeps
                            // its stop action.
                            return;
                        }
                    }
                    // Reached when the recording has ended or no timer matches; the button then
                    // deletes the recorded program.
                    recordButton.setText(fragment.getString(R.string.recording_details_delete));
                    recordButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (DeviceUtils.checkPurchase(fragment.requireActivity(), fragment.syncInternal, LibUtils.getInstance().getPurchaseData(), null)) {
                                TvRepository repository = fragment.repository;
                                Long rowId = channelItem.rowId;
                                // Programs are refreshed first so the cache lookup sees current
                                // rows. If the rowId is not in the cache, nothing is deleted, but
                                // the activity still finishes.
                                repository.refreshPrograms();
                                HashMap programs = repository.programCache;
                                ChannelItem program = (ChannelItem) programs.get(rowId);
                                if (program != null) {
                                    ContentResolver contentResolver = repository.contentResolver;
                                    // The cache entry is removed and listeners are told only when
                                    // the provider reports at least one deleted row.
                                    if (contentResolver.delete(ContentUris.withAppendedId(RecordedProgramContract.CONTENT_URI, rowId), null, null) > 0) {
                                        programs.remove(rowId);
                                        ArrayList<ChannelItem> removed = new ArrayList<>();
                                        removed.add(program);
                                        repository.notifyProgramsRemoved(removed);
                                    }
                                }
                                // Finishing follows whatever the delete did, as long as the
                                // purchase check passed.
                                fragment.requireActivity().finish();
                            }
                        }
                    });
                    recordButton.setVisibility(View.VISIBLE);
                }
            };
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // A missing or zero RECORDING_ID, or a recording the provider cannot return, finishes
            // the host activity before any adapter is built.
            this.syncInternal = requireArguments().getInt("sync_internal", 0);
            long recordingId = requireArguments().getLong("RECORDING_ID", 0);
            if (recordingId == 0L) {
                requireActivity().finish();
                return;
            }

            setClickListener(new RecordingClickListener(this));

            repository = new TvRepository(requireActivity());
            recording = repository.getProgram(ContentUris.withAppendedId(RecordedProgramContract.CONTENT_URI, recordingId));
            if (recording == null) {
                requireActivity().finish();
                return;
            }

            // Related cards use the related-item card theme, and the row header uses id 0.
            relatedAdapter = new androidx.leanback.widget.ArrayObjectAdapter(new RecordingCardPresenter(syncInternal, R.style.Theme_TvLibrary_Card_DvrItem_Related, true));
            relatedRow = new ListRow(new HeaderItem(0L, getString(R.string.recording_details_related)), relatedAdapter);

            // The first refresh is posted to this thread's looper, so it runs after onCreate has
            // returned.
            new Handler().post(new RecordingRefreshRunnable(this));
        }

        @Override
        public void onDestroy() {
            // The null check covers an early finish in onCreate, where no repository was created.
            // Clearing the field keeps a second call from unregistering again.
            if (repository != null) {
                repository.removeProgramListener(this);
                repository.removeTimerListener(this);
                repository.unregisterObservers();
                repository = null;
            }

            // Ends with the super implementation, as the fragment lifecycle requires
            super.onDestroy();
        }

        /**
         * Adds other recordings whose description starts with this recording's description,
         * ignoring case. With "news" here, "News at Nine" is added and "Weather" is skipped. The
         * shown recording itself is never added.
         */
        @Override
        public void onProgramsAdded(ChannelItem... programItems) {
            for (ChannelItem item : programItems) {
                if (!item.rowId.equals(recording.rowId)) {
                    if (!item.description.toLowerCase().startsWith(recording.description.toLowerCase()))
                        continue;
                    relatedAdapter.add(item);
                }
            }

            // The row refresh is queued on the looper through RecordingRowRunnable instead of
            // running inside the callback.
            new Handler().post(new RecordingRowRunnable(this));
        }

        @Override
        public void onProgramsUpdated(ChannelItem... programItems) {
            // An update for the shown recording replaces it. Other matching items replace their
            // related entry by rowId, or are appended when absent, so a program whose description
            // now matches joins the row.
            for (ChannelItem item : programItems) {
                if (item.rowId.equals(recording.rowId)) {
                    recording = item;
                } else if (!item.rowId.equals(recording.rowId)) {
                    if (!item.description.toLowerCase().startsWith(recording.description.toLowerCase()))
                        continue;
                    int index = indexOfRecording(relatedAdapter, item);
                    if (index == -1)
                        relatedAdapter.add(item);
                    else
                        relatedAdapter.replace(index, item);
                }
            }

            new Handler().post(new RecordingRowRunnable(this));
        }

        @Override
        public void onProgramsRemoved(ChannelItem... programItems) {
            // Removal matches by rowId with no description check. The shown recording is left
            // alone here; the activity finishes when it is removed.
            for (ChannelItem item : programItems) {
                if (!item.rowId.equals(recording.rowId)) {
                    int index = indexOfRecording(relatedAdapter, item);
                    if (index == -1)
                        continue;
                    relatedAdapter.remove(relatedAdapter.get(index));
                }
            }

            new Handler().post(new RecordingRowRunnable(this));
        }

        @Override
        public void onTimersAdded(RecordingTimer... timers) {

        }

        @Override
        public void onTimersUpdated(RecordingTimer... timers) {

        }

        @Override
        public void onTimersRemoved(RecordingTimer... timers) {
            // Only a removed timer that matches this recording matters, because the stop-recording
            // button depends on such a timer existing.
            RecordingTimer timer = ContentHelper.findRecordForKey(recording, Arrays.asList(timers));
            if (timer != null)
                updateRecording(recording);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing extras default to 0; a zero recording id finishes the activity before any layout
        // or fragment is set up.
        int syncInternal = getIntent().getIntExtra("sync_internal", 0);
        long recordingId = getIntent().getLongExtra("RECORDING_ID", 0);
        if (recordingId == 0) {
            finish();
            return;
        }

        setContentView(se.quanotec.sparkle.R.layout.dvr_item);
        // Fragments are added only on a fresh start. After recreation, the fragment manager
        // restores them under the same tags that refreshFragments looks up.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // Both fragments share one Bundle, with type 1 alongside the recording id and sync
            // flag.
            args.putInt("type", 1);
            args.putInt("sync_internal", syncInternal);
            args.putLong("RECORDING_ID", recordingId);

            DvrActivity.BackgroundFragment backgroundFragment = new DvrActivity.BackgroundFragment();
            backgroundFragment.setArguments(args);
            FragmentManager fragmentManager = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(se.quanotec.sparkle.R.id.dvr_item_details, backgroundFragment, "background_fragment");
            fragmentTransaction.commit();

            RecordingDetailsFragment detailsFragment = new RecordingDetailsFragment();
            detailsFragment.setArguments(args);
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(se.quanotec.sparkle.R.id.dvr_item_details, detailsFragment, "details_fragment");
            fragmentTransaction.commit();
        }

        repository = new TvRepository(this);
        // The activity loads its own copy even after committing the fragments; if the program is
        // gone, it finishes with those transactions already committed.
        recording = repository.getProgram(ContentUris.withAppendedId(RecordedProgramContract.CONTENT_URI, recordingId));
        if (recording == null) {
            finish();
            return;
        }

        final View root = findViewById(se.quanotec.sparkle.R.id.dvr_item_details);
        // Further setup waits for layout, through a RecordingLayoutListener given this activity
        // and the root details view.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new RecordingLayoutListener(this, root));
    }

    @Override
    public void onDestroy() {
        // Unlike the fragment, only the program listener is removed here, since the activity takes
        // no timer callbacks.
        if (repository != null) {
            repository.removeProgramListener(this);
            repository.unregisterObservers();
            repository = null;
        }

        super.onDestroy();
    }

    /**
     * Looks up both fragments by tag and gives each the current recording; a fragment that is not
     * found is skipped.
     */
    public void refreshFragments() {
        final DvrActivity.BackgroundFragment backgroundFragment = (DvrActivity.BackgroundFragment)getSupportFragmentManager().findFragmentByTag("background_fragment");
        if (backgroundFragment != null)
            backgroundFragment.updateRecording(recording);

        final RecordingDetailsFragment detailsFragment = (RecordingDetailsFragment)getSupportFragmentManager().findFragmentByTag("details_fragment");
        if (detailsFragment != null)
            detailsFragment.updateRecording(recording);
    }

    /**
     * New programs do not concern the activity; the details fragment handles the related row.
     */
    @Override
    public void onProgramsAdded(ChannelItem... programItems) {

    }

    @Override
    public void onProgramsUpdated(ChannelItem... programItems) {
        // When the shown recording changes, the new item replaces it and both fragments get it at
        // once.
        for (ChannelItem item : programItems) {
            if (item.rowId.equals(recording.rowId)) {
                recording = item;
                refreshFragments();
            }
        }
    }

    @Override
    public void onProgramsRemoved(ChannelItem... programItems) {
        // The activity finishes as soon as its recording appears among the removed items; the
        // return skips the rest of the array.
        for (ChannelItem item : programItems) {
            if (item.rowId.equals(recording.rowId)) {
                finish();
                return;
            }
        }
    }
}

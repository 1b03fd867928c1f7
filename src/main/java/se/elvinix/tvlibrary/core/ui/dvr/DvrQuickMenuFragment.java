/*
 * Builds a leanback quick menu for the channel named in the launching intent. Entries from the
 * dvr_quick resource get their visibility from settings and get click handlers that open other
 * activities. A background task then loads the channel's program list and appends dated past and
 * upcoming program rows. The outer fragment only chooses which screen of the resource to show,
 * while the nested content fragment owns the repository, the looked-up channel and the loaded
 * programs. Once the program rows exist, the content fragment is registered as a timer listener,
 * so timer changes update the icons of upcoming program rows until onDestroy unregisters it.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.ContentUris;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import app.db.ChannelContract;
import app.db.ProgramContract;
import app.catalog.provider.Channel;
import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;

import java.util.ArrayList;
import java.util.function.Predicate;

import se.elvinix.tvlibrary.core.ui.editor.ChannelEditActivity;
import se.elvinix.tvlibrary.core.ui.multiview.MultiviewActivity;
import se.elvinix.tvlibrary.core.ui.vod.MoviesActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesActivity;
import se.quanotec.sparkle.R;

/**
 * Quick menu for a channel with DVR, VOD, multiview and catchup entries
 */

public class DvrQuickMenuFragment extends androidx.leanback.preference.LeanbackSettingsFragmentCompat {
    @Override
    public final void onPreferenceStartInitialScreen() {
        DvrQuickMenuContentFragment fragment = new DvrQuickMenuContentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("preferenceResource", R.xml.dvr_quick);
        // A null root makes the content fragment load the whole resource through
        // addPreferencesFromResource.
        bundle.putString("root", null);
        fragment.setArguments(bundle);
        startPreferenceFragment(fragment);
    }

    /**
     * Opens a nested screen of the same resource. pref.getKey() is passed as the root, so the
     * content fragment's onCreatePreferences takes the setPreferencesFromResource
     * branch instead.
     */
    @Override
    public final boolean onPreferenceStartScreen(androidx.preference.PreferenceFragmentCompat caller, PreferenceScreen pref) {
        DvrQuickMenuContentFragment fragment = new DvrQuickMenuContentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("preferenceResource", R.xml.dvr_quick);
        bundle.putString("root", pref.getKey());
        fragment.setArguments(bundle);
        startPreferenceFragment(fragment);
        return true;
    }

    /**
     * Holds the menu state that PopulateCatchupTask shares: the task reads channel, repository and
     * activity from here, fills catchupPrograms in the background, then adds rows to this
     * fragment's screen.
     */
    public static class DvrQuickMenuContentFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat
            implements TvRepository.TimerListener {
        public FragmentActivity activity;
        public TvRepository repository;

        /**
         * Values come from intent extras, where sync_internal defaults to 0, sync_source_id to -1
         * and sync_channel_id to null. The source id and channel id together select the channel,
         * and the source id also filters timers in updateRecordingIcons.
         */
        public int syncInternal;
        public int syncSourceId;
        public String channelId;

        /**
         * Null when no channel matches, in which case the multiview and channel edit entries get
         * no handlers and no program list is loaded.
         */
        public Channel channel;
        /**
         * Raw list filled by LoadCatchupTask. It stays null when channel is null or the query
         * returns null, and then no program rows are added.
         */
        public ArrayList catchupPrograms;

        /**
         * Non-static inner task, so doInBackground can read this fragment's channel and repository
         * and store its result in catchupPrograms; the UI step is added by subclasses such as
         * PopulateCatchupTask.
         */
        public class LoadCatchupTask extends AsyncTask<Void, Void, Void> {
            @Override
            public final Void doInBackground(Void... ignored) {
                // Runs off the main thread; the query URI is the channel program URI with
                // channel.id appended.
                if (channel != null) {
                    catchupPrograms = repository.queryRecordings(
                            ContentUris.withAppendedId(ProgramContract.channelUri, channel.id),
                            null,null);
                }
                return null;
            }
        }

        @Override
        public final void onCreatePreferences(Bundle s, String key) {
            activity = requireActivity();
            syncInternal = requireActivity().getIntent().getIntExtra("sync_internal", 0);
            syncSourceId = requireActivity().getIntent().getIntExtra("sync_source_id", -1);
            channelId = requireActivity().getIntent().getStringExtra("sync_channel_id");

            // Add preferences from resource
            String preferenceRoot = requireArguments().getString("root", null);
            int preferenceResId = requireArguments().getInt("preferenceResource");
            // A null root loads the whole resource, while a key set by onPreferenceStartScreen
            // roots the screen at that nested PreferenceScreen.
            if (preferenceRoot == null) {
                addPreferencesFromResource(preferenceResId);
            } else {
                setPreferencesFromResource(preferenceResId, preferenceRoot);
            }

            // Get helper interfaces
            SettingsStore settings = new TvSettings(activity);

            // Update title
            PreferenceScreen header = (PreferenceScreen) findPreference("header");
            // The header starts with the app name and is replaced by the channel name further
            // down, if a channel is found and the early return is not taken.
            if (header != null) {
                header.setTitle(DeviceUtils.getAppName(requireActivity(),false));
            }

            // Show recordings entry based on settings
            final Preference recording = findPreference("recordings_schedules");
            if (recording != null) {
                recording.setVisible(settings.isCustomDvrEnabled());
                // Each launching entry passes sync_internal on, sets RESULT_OK and finishes this
                // activity, so the quick menu closes behind the new screen.
                recording.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        Intent intent = new Intent(activity, DvrActivity.class);
                        intent.putExtra("sync_internal", syncInternal);
                        startActivity(intent);
                        requireActivity().setResult(FragmentActivity.RESULT_OK);
                        requireActivity().finish();
                        return true;
                    }
                });
            }

            // Movies entry
            final Preference movies = findPreference("vod_movies");
            if (movies != null) {
                // Movies and series are shown only when DeviceUtils reports a selected channel,
                // whether or not this menu's channel was found.
                movies.setVisible(DeviceUtils.hasAnySelectedChannel(activity));
                movies.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        Intent intent = new Intent(activity, MoviesActivity.class);
                        intent.putExtra("sync_internal", syncInternal);
                        startActivity(intent);
                        requireActivity().setResult(FragmentActivity.RESULT_OK);
                        requireActivity().finish();
                        return true;
                    }
                });
            }

            // Series entry
            final Preference series = findPreference("vod_series");
            if (series != null) {
                series.setVisible(DeviceUtils.hasAnySelectedChannel(activity));
                series.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        Intent intent = new Intent(activity, SeriesActivity.class);
                        intent.putExtra("sync_internal", syncInternal);
                        startActivity(intent);
                        requireActivity().setResult(FragmentActivity.RESULT_OK);
                        requireActivity().finish();
                        return true;
                    }
                });
            }

            // Set up database and look up the channel
            repository = new TvRepository(activity);
            // The channel is looked up by the intent's channel id and source id. The repository is
            // kept in the field so onDestroy can release it.
            channel = repository.findChannelInfo(channelId, syncSourceId);
            if (channel != null) {
                // Multiview entry
                Preference multiview = findPreference("multiview");
                if (multiview != null) {
                    multiview.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference pref) {
                            Intent intent = new Intent(activity, MultiviewActivity.class);
                            // MultiviewActivity gets the channel as a content URI string built
                            // from ChannelContract.CONTENT_URI and channel.id, not as the raw id.
                            intent.putExtra("sync_channel_uri",
                                    ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channel.id)
                                            .toString());
                            intent.putExtra("sync_internal", syncInternal);
                            startActivity(intent);
                            requireActivity().setResult(FragmentActivity.RESULT_OK);
                            requireActivity().finish();
                            return true;
                        }
                    });
                }

                // Update channel edit
                Preference channelEdit = findPreference("channel_edit");
                if (channelEdit != null) {
                    channelEdit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference pref) {
                            // Unlike the other entries, channel edit neither sets a result nor
                            // finishes, so the quick menu stays open under the editor.
                            Intent intent = new Intent(activity, ChannelEditActivity.class);
                            intent.putExtra("sync_internal", syncInternal);
                            intent.putExtra("sync_channel_id", channel.id);
                            startActivity(intent);
                            return true;
                        }
                    });
                }
            }

            // Set channel info and get catchup programs, show catchup menu if there are programs
            if (channel != null && header != null) {
                // With custom DVR off and no channel logo, the header keeps the app name and no
                // programs are loaded, so no timer listener is registered either.
                if (!settings.isCustomDvrEnabled() && channel.logotype == null) {
                    return;
                }
                header.setTitle(channel.displayName);
                // The header screen receives the program rows; the recordings entry only lends its
                // layout resource to them.
                new PopulateCatchupTask(this, header, recording).execute();
            }
        }

        /**
         * Appends one row per program that passes test on its end time, and returns the number of
         * program rows added, with date headers not counted. The order argument is used as the
         * layout resource of every row. Example: with now at 1000 and ended programs in list order
         * at 500 without watchNext, 700 with watchNext and 900 without, the first is skipped. The
         * second clears catchupDivider and is added, the third is added disabled with no listener,
         * and the result is 2.
         */
        public static int addProgramPreferences(DvrQuickMenuContentFragment fragment, PreferenceGroup screen, int order,
                                                ArrayList<ContentItem> programs, Predicate<Long> test) {
            int count = 0;
            long currentTime = System.currentTimeMillis();
            String lastDate = null, date, id;
            Long endTime, startTime;
            Boolean watchNext;
            Preference time;
            boolean catchupDivider = true;
            for (ContentItem program : programs) {
                // durationMillis is compared with the current time as an end timestamp, and
                // sortKey is formatted as the start time.
                endTime = program.durationMillis;
                startTime = program.sortKey;
                watchNext = program.watchNext;
                if (!test.test(endTime)) {
                    continue;
                }
                // Past programs are only listed from the first one with catchup on
                if (endTime < currentTime) {
                    // The flag spans the whole loop. Once one ended program with watchNext TRUE
                    // has been added, later ended programs are added even without watchNext.
                    if (catchupDivider) {
                        if (!Boolean.TRUE.equals(watchNext)) {
                            continue;
                        }
                        catchupDivider = false;
                    }
                }

                // Date header when the day changes, not before the first day
                date = DeviceUtils.formatDayMonth(startTime);
                if (!date.equals(lastDate)) {
                    if (lastDate != null) {
                        time = new Preference(fragment.activity);
                        time.setKey("date_" + date);
                        time.setTitle(date);
                        // The header takes the visibility of the program that opens the new day,
                        // so a day that starts with an ended program gets a hidden header.
                        time.setVisible(endTime >= currentTime);
                        time.setSelectable(false);
                        time.setEnabled(true);
                        if (time.isIconSpaceReserved()) {
                            time.setIconSpaceReserved(false);
                        }
                        time.setLayoutResource(order);
                        screen.addPreference(time);
                    }
                    lastDate = date;
                }

                // The program_ prefix for unfinished programs matches the keys that
                // updateRecordingIcons looks up; ended rows use catchup_ and so never get
                // recording icons.
                id = (endTime >= currentTime ? "program" : "catchup") + "_" +
                        program.contentId;
                time = new Preference(fragment.activity);
                time.setKey(id);
                time.setPersistent(true);
                time.setTitle(DeviceUtils.formatTime(fragment.activity, startTime) + " - " + program.title);
                // Ended rows are added but hidden. They are enabled only when watchNext is TRUE,
                // which is also the only case that gets a tune listener below.
                time.setVisible(endTime >= currentTime);
                time.setSelectable(endTime >= currentTime || Boolean.TRUE.equals(watchNext));
                time.setEnabled(endTime >= currentTime || Boolean.TRUE.equals(watchNext));
                if (Boolean.TRUE.equals(watchNext)) {
                    // The catchup icon goes on ended watchNext rows and on unfinished watchNext
                    // rows that have an internalProviderId.
                    if ((endTime < currentTime) || (program.internalProviderId != null)) {
                        time.setIcon(R.drawable.catchup);
                    }
                }
                // Program rows reserve icon space while date headers drop it, so titles line up
                // whether or not a row has an icon.
                if (!time.isIconSpaceReserved()) {
                    time.setIconSpaceReserved(true);
                }
                time.setLayoutResource(order);
                if (endTime >= currentTime) {
                    time.setOnPreferenceClickListener(new DvrOpenProgramListener(fragment, program));
                } else if (Boolean.TRUE.equals(watchNext)) {
                    time.setOnPreferenceClickListener(new DvrTuneClickListener(fragment, program));
                }
                screen.addPreference(time);
                count++;
            }
            return count;
        }

        /**
         * Sets the recording icon on the program_ row of each timer that belongs to this
         * fragment's source and channel. Listeners are registered only by PopulateCatchupTask,
         * which is started only when channel is non-null. A removed timer or isActive 0 clears the
         * icon, and isActive 1 shows the series icon when isRepeat is 1 and the single icon
         * otherwise. Any other isActive value leaves the icon as it is.
         */
        public final void updateRecordingIcons(RecordingTimer[] timers, boolean removed) {
            Long sourceId;
            Integer inactive;
            String programId;
            Preference preference;
            for (RecordingTimer timer : timers) {
                sourceId = timer.sourceId;
                inactive = timer.isActive;
                if (sourceId == syncSourceId) {
                    if (timer.channelId.equals(channel.id)) {
                        programId = timer.programId;
                        // A timer without a program id has no row key to match and is skipped.
                        if (programId != null) {
                            preference = findPreference("program_" + programId);
                            if (preference != null) {
                                if (removed || inactive == 0) {
                                    preference.setIcon((android.graphics.drawable.Drawable) null);
                                } else if (inactive == 1) {
                                    // Display as recording in quick menu
                                    Integer repeat = timer.isRepeat;
                                    if (repeat != null && repeat == 1) {
                                        preference.setIcon(R.drawable.recording_series_icon);
                                    } else {
                                        preference.setIcon(R.drawable.recording_icon);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Added and updated timers share one path; only removal forces the icon off.
         */
        @Override
        public final void onTimersUpdated(RecordingTimer... timers) {
            updateRecordingIcons(timers,false);
        }
        @Override
        public final void onTimersAdded(RecordingTimer... timers) {
            updateRecordingIcons(timers,false);
        }
        @Override
        public final void onTimersRemoved(RecordingTimer... timers) {
            updateRecordingIcons(timers,true);
        }

        @Override
        public final void onDestroy() {
            super.onDestroy();
            // Nulling repository also stops a PopulateCatchupTask that finishes after destruction
            // from registering this fragment, because its onPostExecute checks the field first.
            if (repository != null) {
                // Remove listeners (release memory)
                repository.removeTimerListener(this);
                repository.unregisterObservers();
                repository = null;
            }
        }
    }
}

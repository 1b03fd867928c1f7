package se.elvinix.tvlibrary.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.k0_2;
import androidx.fragment.app.r_2;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import app.ui.FullscreenActivity;
import app.ui.GuidedSettingsFragment;
import contract.ResultContract;
import helpers.ActionUtils;
import se.quanotec.sparkle.R;
import app.settings2.DeviceUtils;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Holds the setup steps for a source as nested fragments.
 */
public class SetupActivity extends FullscreenActivity {

    /**
     * Step that picks how channel names are filtered: three choices plus a text field for a custom
     * filter, with Done and Cancel buttons.
     */
    public static class ChannelFilterStep extends GuidedSettingsFragment {
        /**
         * The option ids 0, 1 and 2 are also the stored values of channelNameFilter. O1 checks
         * against them and T1 writes them back, so the two must stay equal.
         */
        private static final long ACTION_ID_DEFAULT = 0;
        private static final long ACTION_ID_AUTOMATIC = ACTION_ID_DEFAULT + 1;
        private static final long ACTION_ID_CUSTOM = ACTION_ID_AUTOMATIC + 1;
        private static final long ACTION_ID_BUTTON_POSITIVE = 102;
        private static final long ACTION_ID_BUTTON_NEGATIVE = 104;

        public SourceSettings mSourceSettings;

        @Override
        public final void d1(Bundle bundle) {
            Bundle args = x;

            args.getInt("sync_internal", 0);
            // O1, S1 and T1 use mSourceSettings without a null check, so the arguments must carry
            // arg_source_settings. A missing argument bundle already fails on the line above.
            mSourceSettings = (SourceSettings) args.getParcelable("arg_source_settings");

            super.d1(bundle);
        }

        @Override
        public final void O1(ArrayList actions) {
            GuidedAction.Builder builder;

            builder = new GuidedAction.Builder(M0());
            builder.b = ACTION_ID_DEFAULT;
            builder.b(1);
            builder.l(R.string.setup_input_settings_channel_name_filter_default);
            // A null filter counts as the default choice.
            builder.c(mSourceSettings.channelNameFilter == null || mSourceSettings.channelNameFilter.equals(0));
            actions.add(builder.m());

            builder = new GuidedAction.Builder(M0());
            builder.b = ACTION_ID_AUTOMATIC;
            builder.b(1);
            builder.l(R.string.setup_input_settings_channel_name_filter_automatic);
            builder.d(R.string.setup_input_settings_channel_name_filter_automatic_details);
            builder.k(2, 2);
            builder.c(Objects.equals(mSourceSettings.channelNameFilter, 1));
            actions.add(builder.m());

            builder = new GuidedAction.Builder(M0());
            builder.b = ACTION_ID_CUSTOM;
            builder.b(1);
            builder.l(R.string.setup_input_settings_channel_name_filter_custom);
            builder.c(Objects.equals(mSourceSettings.channelNameFilter, 2));
            actions.add(builder.m());

            // Text field for the custom filter, only enabled when the custom option is selected
            Actions.TextActionBuilder textActionBuilder = new Actions.TextActionBuilder(M0());
            // The id is the list size at this point, 3 with three choices ahead of it. It stays
            // clear of 0 to 2 and of the button ids 102 and 104, and T1 relies on it.
            textActionBuilder.b = actions.size();
            textActionBuilder.l(R.string.setup_input_settings_channel_name_filter_custom_title);
            textActionBuilder.l = S0(R.string.setup_input_settings_channel_name_filter_custom_title_details);
            textActionBuilder.e = mSourceSettings.channelNameFilterText;
            textActionBuilder.e(true);
            textActionBuilder.i = 1;
            textActionBuilder.f(Objects.equals(mSourceSettings.channelNameFilter, 2));
            actions.add(textActionBuilder.m());
        }

        @Override
        public final GuidanceStylist.Guidance S1(Bundle savedInstanceState) {
            // mSourceSettings.template must be set, since its title heads the guidance.
            return new GuidanceStylist.Guidance(mSourceSettings.template.title, S0(R.string.setup_input_settings_channel_name_filter_configure),
                    DeviceUtils.getAppName(M0(), false), null);
        }

        @Override
        public final void R1(ArrayList actions) {
            GuidedAction.Builder builder;

            builder = new GuidedAction.Builder(M0());
            builder.b = ACTION_ID_BUTTON_POSITIVE;
            builder.l(R.string.setup_button_done);
            builder.f(true);
            actions.add(builder.m());

            builder = new GuidedAction.Builder(M0());
            builder.b = ACTION_ID_BUTTON_NEGATIVE;
            builder.l(R.string.setup_button_cancel);
            builder.f(true);
            actions.add(builder.m());
        }

        @Override
        public final void T1(GuidedAction action) {
            k0_2 fragmentManager = J;

            // All ids are small, so the cast to int loses nothing.
            switch ((int) action.a) {
                case (int) ACTION_ID_DEFAULT:
                case (int) ACTION_ID_AUTOMATIC:
                case (int) ACTION_ID_CUSTOM: {
                    // Enable the custom filter field only when the custom option is selected
                    GuidedAction filterAction = F1(v0.size() - 1);
                    if (filterAction != null) {
                        filterAction.h(action.a == ACTION_ID_CUSTOM);
                        M1(G1(filterAction.a));
                    }
                    break;
                }
                case (int) ACTION_ID_BUTTON_POSITIVE: {
                    // Get setting from user input
                    GuidedAction automaticAction = F1(ACTION_ID_AUTOMATIC);
                    GuidedAction customAction = F1(ACTION_ID_CUSTOM);

                    // Automatic wins if both report checked. If neither is checked, or neither row
                    // is found, the filter falls back to 0.
                    if (automaticAction != null && automaticAction.d()) {
                        mSourceSettings.channelNameFilter = 1;
                    } else if (customAction != null && customAction.d()) {
                        mSourceSettings.channelNameFilter = 2;
                    } else {
                        mSourceSettings.channelNameFilter = 0;
                    }
                    GuidedAction filterAction = F1(v0.size() - 1);
                    if (filterAction != null) {
                        // The text is saved whatever option is chosen. It is trimmed and a blank
                        // entry becomes "", while a null value leaves the previous text untouched.
                        CharSequence data = filterAction.h;
                        if (data != null) {
                            String filter = data.toString().trim();
                            mSourceSettings.channelNameFilterText = !TextUtils.isEmpty(filter) ? filter : "";
                        }
                    }

                    fragmentManager.R();
                    break;
                }
                // Cancel leaves mSourceSettings as it was, since choosing an option only changes
                // the text field state.
                case (int) ACTION_ID_BUTTON_NEGATIVE:
                    fragmentManager.R();
                    break;
            }
        }
    }

    /**
     * Settings page for one source. Which rows appear depends on the flags of
     * mSourceSettings.template, and their option lists live in the fields below.
     */
    public static class InputSettingsFragment extends GuidedSettingsFragment {
        private static final long ACTION_ID_DEFAULT = 0;
        private static final long ACTION_ID_COLOR = ACTION_ID_DEFAULT + 1;
        private static final long ACTION_ID_CHANNELTAG = ACTION_ID_COLOR + 1;
        private static final long ACTION_ID_CHANNEL_NUMBER = ACTION_ID_CHANNELTAG + 1;
        private static final long ACTION_ID_CHANNEL_NAME_FILTER = ACTION_ID_CHANNEL_NUMBER + 1;
        private static final long ACTION_ID_CATEGORIES = ACTION_ID_CHANNEL_NAME_FILTER + 1;
        private static final long ACTION_ID_MOVIE_CATEGORIES = ACTION_ID_CATEGORIES + 1;
        private static final long ACTION_ID_SERIES_CATEGORIES = ACTION_ID_MOVIE_CATEGORIES + 1;
        private static final long ACTION_ID_DVR = ACTION_ID_SERIES_CATEGORIES + 1;
        private static final long ACTION_ID_DVR_START_TIME = ACTION_ID_DVR + 1;
        private static final long ACTION_ID_DVR_STOP_TIME = ACTION_ID_DVR_START_TIME + 1;
        private static final long ACTION_ID_TIMESHIFT = ACTION_ID_DVR_STOP_TIME + 1;
        private static final long ACTION_ID_CATCHUP_OFFSET = ACTION_ID_TIMESHIFT + 1;
        private static final long ACTION_ID_EPG_LOGOTYPE = ACTION_ID_CATCHUP_OFFSET + 1;
        private static final long ACTION_ID_WAKE_ON_LAN_MAC_ADDRESS = ACTION_ID_EPG_LOGOTYPE + 1;

        public TreeMap mChannelOrder;
        public long mSelectedActionId;
        public Integer mChannelNameOption;
        public Integer mChannelNumberOption;
        public String mDvrFolder;
        public Integer mDvrStartTime;
        public Integer mDvrStopTime;
        public String mSelectedFolder;
        public int mSyncInterval;
        public SourceSettings mSourceSettings;
        public final ArrayMap mColorMap = new ArrayMap<>();
        public final ArrayList mColorItems = new ArrayList<>();
        public final ArrayMap mChannelTagOptionMap = new ArrayMap<>();
        public final ArrayList mChannelTagOptions = new ArrayList<>();
        public final ArrayMap mChannelNumberOptionMap = new ArrayMap<>();
        public final ArrayList mChannelNumberOptions = new ArrayList<>();
        public final ArrayMap mMovieCategoriesByIndex = new ArrayMap<>();
        public final ArrayList mMovieCategoryOptions = new ArrayList<>();
        public final ArrayMap mSeriesCategoriesByIndex = new ArrayMap<>();
        public final ArrayList mSeriesCategoryOptions = new ArrayList<>();
        public final ArrayMap mDvrStartTimeKeys = new ArrayMap<>();
        public final ArrayList mDvrStartTimeItems = new ArrayList<>();
        public final ArrayMap mDvrStopTimeKeys = new ArrayMap<>();
        public final ArrayList mDvrStopTimeItems = new ArrayList<>();
        public final LinkedHashMap mCatchupOffsetOptions = new LinkedHashMap<>();
        public final ArrayList mPendingOptions = new ArrayList<>();
        public final ArrayList mPendingActions = new ArrayList<>();
        public final ArrayList mPendingValues = new ArrayList<>();
        public final r_2 mDvrPathLauncher;
        public final r_2 mTimeshiftPathLauncher;

        /**
         * Both launchers are built once per fragment instance in the constructor, each with its
         * own contract.
         */
        public InputSettingsFragment() {
            ResultContract dvrContract = new ResultContract();
            mDvrPathLauncher = (r_2) t1(new ActivityResultCallback() {
                @Override
                public final void onActivityResult(Object o) {
                    ActivityResult result = (ActivityResult) o;
                    // Only a RESULT_OK result with an intent counts, and the chosen path is read
                    // from the intent's action string. If the template hid the DVR row, the folder
                    // is not stored either.
                    if (result != null && result.s == Activity.RESULT_OK) {
                        Intent data = result.t;
                        if (data != null) {
                            InputSettingsFragment fragment = InputSettingsFragment.this;
                            GuidedAction action = fragment.F1(ACTION_ID_DVR);
                            if (action != null) {
                                fragment.mDvrFolder = data.getAction();
                                // The label is set before the refresh is posted, so the posted
                                // runnable sees the new text.
                                action.d = PathSelectorActivity.getDvrPathLabel(fragment.M0(), data.getAction());
                                new Handler(Looper.getMainLooper()).post(new ActivityRowNotifier(this, action));
                            }
                        }
                    }
                }
            }, dvrContract);
            ResultContract timeshiftContract = new ResultContract();
            mTimeshiftPathLauncher = (r_2) t1(new ActivityResultCallback() {
                @Override
                public final void onActivityResult(Object o) {
                    ActivityResult result = (ActivityResult) o;
                    if (result != null && result.s == Activity.RESULT_OK) {
                        Intent data = result.t;
                        if (data != null) {
                            InputSettingsFragment fragment = InputSettingsFragment.this;
                            GuidedAction action = fragment.F1(ACTION_ID_TIMESHIFT);
                            if (action != null) {
                                // Same handling as the DVR launcher, but the path lands in
                                // mSelectedFolder and needs the timeshift row to be present.
                                fragment.mSelectedFolder = data.getAction();
                                action.d = PathSelectorActivity.getTimeshiftPathLabel(fragment.M0(), data.getAction());
                                new Handler(Looper.getMainLooper()).post(new TimeshiftRowNotifier(this, action));
                            }
                        }
                    }
                }
            }, timeshiftContract);
        }

        @Override
        public final void O1(ArrayList actions) {
            String title, description;
            GuidedAction checkAction;

            // Add the "not set" color option.
            // Each action is filled in field by field with the default builder values.
            checkAction = new GuidedAction();
            // The id is the list size before the insert, so this entry gets 0 only when the list
            // is empty. Each call to O1 prepends another entry, as these lists are never cleared
            // here.
            checkAction.a = mColorItems.size();
            checkAction.c = S0(R.string.settings_configure_color_not_set);
            checkAction.g = null;
            checkAction.d = null;
            checkAction.h = null;
            checkAction.b = null;
            checkAction.p = null;
            checkAction.i = 0;
            checkAction.j = 524289;
            checkAction.k = 524289;
            checkAction.l = 1;
            checkAction.m = 1;
            checkAction.f = 112;
            checkAction.n = 0;
            checkAction.o = null;
            mColorItems.add(0, checkAction);

            // Add the default channel tag option.
            checkAction = new GuidedAction();
            checkAction.a = mChannelTagOptions.size();
            checkAction.c = S0(R.string.setup_input_settings_channeltag_default);
            checkAction.g = null;
            checkAction.d = null;
            checkAction.h = null;
            checkAction.b = null;
            checkAction.p = null;
            checkAction.i = 0;
            checkAction.j = 524289;
            checkAction.k = 524289;
            checkAction.l = 1;
            checkAction.m = 1;
            checkAction.f = 112;
            checkAction.n = 0;
            checkAction.o = null;
            mChannelTagOptions.add(0, checkAction);

            // Add the default channel number option.
            checkAction = new GuidedAction();
            checkAction.a = mChannelNumberOptions.size();
            checkAction.c = S0(R.string.setup_input_settings_channel_number_option_default);
            checkAction.g = null;
            checkAction.d = null;
            checkAction.h = null;
            checkAction.b = null;
            checkAction.p = null;
            checkAction.i = 0;
            checkAction.j = 524289;
            checkAction.k = 524289;
            checkAction.l = 1;
            checkAction.m = 1;
            checkAction.f = 112;
            checkAction.n = 0;
            checkAction.o = null;
            mChannelNumberOptions.add(0, checkAction);

            // Add the default movie category option.
            checkAction = new GuidedAction();
            checkAction.a = mMovieCategoryOptions.size();
            checkAction.c = S0(R.string.setup_input_settings_movie_categories_default);
            checkAction.g = null;
            checkAction.d = null;
            checkAction.h = null;
            checkAction.b = null;
            checkAction.p = null;
            checkAction.i = 0;
            checkAction.j = 524289;
            checkAction.k = 524289;
            checkAction.l = 1;
            checkAction.m = 1;
            checkAction.f = 112;
            checkAction.n = 0;
            checkAction.o = null;
            mMovieCategoryOptions.add(0, checkAction);

            // Add the default series category option.
            checkAction = new GuidedAction();
            checkAction.a = mSeriesCategoryOptions.size();
            checkAction.c = S0(R.string.setup_input_settings_series_categories_default);
            checkAction.g = null;
            checkAction.d = null;
            checkAction.h = null;
            checkAction.b = null;
            checkAction.p = null;
            checkAction.i = 0;
            checkAction.j = 524289;
            checkAction.k = 524289;
            checkAction.l = 1;
            checkAction.m = 1;
            checkAction.f = 112;
            checkAction.n = 0;
            checkAction.o = null;
            mSeriesCategoryOptions.add(0, checkAction);

            // Catchup offsets from -20 to +20 hours in steps of 30 minutes
            for (long offset = TimeUnit.HOURS.toMillis(-20); offset <= TimeUnit.HOURS.toMillis(20); offset += TimeUnit.MINUTES.toMillis(30)) {
                if (offset == 0) {
                    mCatchupOffsetOptions.put(offset, S0(R.string.setup_input_settings_catchup_offset_default));
                } else {
                    mCatchupOffsetOptions.put(offset, DeviceUtils.formatUtcOffset(offset));
                }
            }

            GuidedAction.Builder builder;
            Actions.TextActionBuilder textActionBuilder;

            textActionBuilder = new Actions.TextActionBuilder(M0());
            textActionBuilder.b = ACTION_ID_DEFAULT;
            textActionBuilder.c = S0(R.string.setup_input_settings_title);
            textActionBuilder.l = S0(R.string.setup_input_settings_title_description);
            textActionBuilder.e = mSourceSettings.name;
            textActionBuilder.e(true);
            textActionBuilder.i = 1;
            actions.add(textActionBuilder.m());

            // Add color options
            title = S0(R.string.setup_input_settings_color);
            description = S0(R.string.settings_configure_color_not_set);
            checkAction = new GuidedAction();
            // Parent rows repeat the field values of the entries above except id, title,
            // description and the attached option list. Keep them in step when one changes.
            checkAction.a = ACTION_ID_COLOR;
            checkAction.c = title;
            checkAction.g = null;
            checkAction.d = description;
            checkAction.h = null;
            checkAction.b = null;
            checkAction.p = null;
            checkAction.i = 0;
            checkAction.j = 524289;
            checkAction.k = 524289;
            checkAction.l = 1;
            checkAction.m = 1;
            checkAction.f = 112;
            checkAction.n = 0;
            // The "not set" entry prepended above comes first among the attached options.
            checkAction.o = mColorItems;
            actions.add(checkAction);

            // From here on, rows appear only when the template asks for them. Lookups by id
            // elsewhere can therefore return null and are checked.
            if (mSourceSettings.template.showChannelTag) {
                title = S0(R.string.setup_input_settings_channeltag);
                description = S0(R.string.setup_input_settings_channeltag_default);
                checkAction = new GuidedAction();
                checkAction.a = ACTION_ID_CHANNELTAG;
                checkAction.c = title;
                checkAction.g = null;
                checkAction.d = description;
                checkAction.h = null;
                checkAction.b = null;
                checkAction.p = null;
                checkAction.i = 0;
                checkAction.j = 524289;
                checkAction.k = 524289;
                checkAction.l = 1;
                checkAction.m = 1;
                checkAction.f = 112;
                checkAction.n = 0;
                checkAction.o = mChannelTagOptions;
                actions.add(checkAction);
            }

            if (mSourceSettings.template.showChannelNumber) {
                title = S0(R.string.setup_input_settings_channel_number_option);
                description = S0(R.string.setup_input_settings_channel_number_option_default);
                checkAction = new GuidedAction();
                checkAction.a = ACTION_ID_CHANNEL_NUMBER;
                checkAction.c = title;
                checkAction.g = null;
                checkAction.d = description;
                checkAction.h = null;
                checkAction.b = null;
                checkAction.p = null;
                checkAction.i = 0;
                checkAction.j = 524289;
                checkAction.k = 524289;
                checkAction.l = 1;
                checkAction.m = 1;
                checkAction.f = 112;
                checkAction.n = 0;
                checkAction.o = mChannelNumberOptions;
                actions.add(checkAction);
            }

            if (mSourceSettings.template.showChannelNameFilter) {
                builder = new GuidedAction.Builder(M0());
                builder.b = ACTION_ID_CHANNEL_NAME_FILTER;
                builder.l(R.string.setup_input_settings_channel_name_filter);
                builder.d(R.string.setup_input_settings_channel_name_filter_default);
                actions.add(builder.m());
            }

            if (mSourceSettings.template.showCategories) {
                builder = new GuidedAction.Builder(M0());
                builder.b = ACTION_ID_CATEGORIES;
                ActionUtils.addCollectItem(builder, R.string.setup_set_categories, actions);
            }

            if (mSourceSettings.template.showMovieCategories) {
                String movieOptionsTitle = S0(R.string.setup_input_settings_movie_categories);
                String movieOptionsDescription = S0(R.string.setup_input_settings_movie_categories_default);
                checkAction = new GuidedAction();
                checkAction.a = ACTION_ID_MOVIE_CATEGORIES;
                checkAction.c = movieOptionsTitle;
                checkAction.g = null;
                checkAction.d = movieOptionsDescription;
                checkAction.h = null;
                checkAction.b = null;
                checkAction.p = null;
                checkAction.i = 0;
                checkAction.j = 524289;
                checkAction.k = 524289;
                checkAction.l = 1;
                checkAction.m = 1;
                checkAction.f = 112;
                checkAction.n = 0;
                checkAction.o = mMovieCategoryOptions;
                actions.add(checkAction);

                String seriesOptionsTitle = S0(R.string.setup_input_settings_series_categories);
                String seriesOptionsDescription = S0(R.string.setup_input_settings_series_categories_default);
                checkAction = new GuidedAction();
                checkAction.a = ACTION_ID_SERIES_CATEGORIES;
                checkAction.c = seriesOptionsTitle;
                checkAction.g = null;
                checkAction.d = seriesOptionsDescription;
                checkAction.h = null;
                checkAction.b = null;
                checkAction.p = null;
                checkAction.i = 0;
                checkAction.j = 524289;
                checkAction.k = 524289;
                checkAction.l = 1;
                checkAction.m = 1;
                checkAction.f = 112;
                checkAction.n = 0;
                checkAction.o = mSeriesCategoryOptions;
                actions.add(checkAction);
            }

            if (mSourceSettings.template.showDvr) {
                // Add folder selection option for recording
                builder = new GuidedAction.Builder(M0());
                builder.b = ACTION_ID_DVR;
                builder.c = S0(R.string.setup_input_settings_dvr);
                builder.d = PathSelectorActivity.getDvrPathLabel(M0(), mSourceSettings.dvrFolder);
                builder.k(2, 2);
                actions.add(builder.m());
            }

            if (mSourceSettings.template.showDvrStart) {
                title = S0(R.string.setup_input_settings_dvr_recording_start);
                // The first item of the string array is shown as the initial description, so the
                // array must not be empty.
                description = R0().getStringArray(R.array.setup_input_settings_dvr_recording_start_time_items)[0];
                checkAction = new GuidedAction();
                checkAction.a = ACTION_ID_DVR_START_TIME;
                checkAction.c = title;
                checkAction.g = null;
                checkAction.d = description;
                checkAction.h = null;
                checkAction.b = null;
                checkAction.p = null;
                checkAction.i = 0;
                checkAction.j = 524289;
                checkAction.k = 524289;
                checkAction.l = 1;
                checkAction.m = 1;
                checkAction.f = 112;
                checkAction.n = 0;
                checkAction.o = mDvrStartTimeItems;
                actions.add(checkAction);

                title = S0(R.string.setup_input_settings_dvr_recording_stop);
                description = R0().getStringArray(R.array.setup_input_settings_dvr_recording_stop_time_items)[0];
                checkAction = new GuidedAction();
                checkAction.a = ACTION_ID_DVR_STOP_TIME;
                checkAction.c = title;
                checkAction.g = null;
                checkAction.d = description;
                checkAction.h = null;
                checkAction.b = null;
                checkAction.p = null;
                checkAction.i = 0;
                checkAction.j = 524289;
                checkAction.k = 524289;
                checkAction.l = 1;
                checkAction.m = 1;
                checkAction.f = 112;
                checkAction.n = 0;
                checkAction.o = mDvrStopTimeItems;
                actions.add(checkAction);
            }

            if (mSourceSettings.template.showTimeshift) {
                // Add folder selection option for timeshift
                builder = new GuidedAction.Builder(M0());
                builder.b = ACTION_ID_TIMESHIFT;
                builder.c = S0(R.string.setup_input_settings_timeshift);
                builder.d = PathSelectorActivity.getTimeshiftPathLabel(M0(), mSourceSettings.timeshiftFolder);
                builder.k(2, 2);
                actions.add(builder.m());
            }

            SourceSettings settings = mSourceSettings;
            if (settings.template.showCatchupOffset
                    && settings.autoDiscover && mCatchupOffsetOptions.size() > 0) {
                Long catchupOffset = mSourceSettings.catchupOffset;
                int offsetIndex = -1;
                if (catchupOffset != null) {
                    // Keys and values come from the same LinkedHashMap, so both arrays share its
                    // insertion order and an index found among the keys picks the matching label
                    // among the values.
                    Long[] offsets = (Long[]) mCatchupOffsetOptions.keySet().toArray(new Long[0]);
                    for (int i = 0; i < offsets.length; ++i) {
                        if (Objects.equals(offsets[i], catchupOffset)) {
                            offsetIndex = i;
                            break;
                        }
                    }
                }
                ChoiceAction.ChoiceActionBuilder choiceActionBuilder = new ChoiceAction.ChoiceActionBuilder(M0());
                choiceActionBuilder.b = ACTION_ID_CATCHUP_OFFSET;
                choiceActionBuilder.l(R.string.setup_input_settings_catchup_offset);
                choiceActionBuilder.d = offsetIndex >= 0 ? ((String[]) mCatchupOffsetOptions.values().toArray(new String[0]))[offsetIndex]
                        : (CharSequence) mCatchupOffsetOptions.get(0L);
                choiceActionBuilder.l = (String[]) mCatchupOffsetOptions.values().toArray(new String[0]);
                // Offsets run from -20 h to +20 h in 30-minute steps, giving 40 × 2 + 1 = 81
                // entries, so size()/2 = 40 is the entry for offset 0, the default label. An
                // unknown or absent offset therefore preselects the default.
                choiceActionBuilder.m = offsetIndex < 0 ? mCatchupOffsetOptions.size() / 2 : offsetIndex;
                actions.add(choiceActionBuilder.m());
            }

            if (mSourceSettings.template.showEpgLogotype) {
                builder = new GuidedAction.Builder(M0());
                builder.b = ACTION_ID_EPG_LOGOTYPE;
                builder.c = S0(R.string.setup_input_settings_prefer_epg_logotype);
                builder.d = S0(R.string.setup_input_settings_prefer_epg_logotype_description);
                // Checkbox
                builder.b(-1);
                builder.c(mSourceSettings.preferEpgLogotype);
                actions.add(builder.m());
            }

            if (mSourceSettings.template.showWakeOnLan) {
                builder = new GuidedAction.Builder(M0());
                builder.b = ACTION_ID_WAKE_ON_LAN_MAC_ADDRESS;
                builder.c = S0(R.string.setup_input_wake_on_lan_mac_address);
                // A stored MAC address is shown as the description, otherwise the help text is.
                builder.d = !TextUtils.isEmpty(mSourceSettings.wakeOnLanMacAddress) ? mSourceSettings.wakeOnLanMacAddress
                        : S0(R.string.setup_input_wake_on_lan_mac_address_description);
                builder.e = mSourceSettings.wakeOnLanMacAddress;
                builder.e(true);
                builder.i = 1;
                actions.add(builder.m());
            }
        }
    }
}

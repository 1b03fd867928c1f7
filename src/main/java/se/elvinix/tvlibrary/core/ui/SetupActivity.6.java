package se.elvinix.tvlibrary.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.ArrayMap;
import android.util.Log;

import androidx.fragment.app.k0_2;
import androidx.leanback.widget.s_2;
import app.ui.BackStackTag;
import app.ui.FragmentTransactionAction;
import app.ui.FullscreenActivity;
import app.ui.GuidedSettingsFragment;
import app.iptv.model.StreamSource;
import app.epg2.EpgSource;
import app.epg2.InputSource;
import app.epg2.ResultCallback;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import se.quanotec.sparkle.R;

public class SetupActivity extends FullscreenActivity {
    /**
     * Static, so these are shared by every instance in the process. EpgSourceFragment reads
     * allSourceSettings to offer URLs from other sources.
     */
    public static final LinkedHashMap<Integer, InputSource> sourceSettingsById = new LinkedHashMap<>();
    public static final ArrayList<SourceSettings> allSourceSettings = new ArrayList<>();

    public SourcesFragment sourcesFragment;

    public static class InputSettingsFragment extends GuidedSettingsFragment {
        public String dvrFolder;
        public int syncInterval;
        public Integer channelNumberOption;
        public final ArrayMap<Integer, Integer> channelNumberKeys = new ArrayMap<>();
        public final ArrayList<s_2> channelNumberItems = new ArrayList<>();
        public Integer channelNameOption;
        public final ArrayMap<Integer, Integer> categoryIdsByIndex = new ArrayMap<>();
        public final ArrayList<s_2> channelNameItems = new ArrayList<>();
        public Integer dvrStartTimeOption;
        public final ArrayMap<Integer, Integer> dvrStartTimeKeys = new ArrayMap<>();
        public final ArrayList<s_2> dvrStartTimeItems = new ArrayList<>();
        public Integer dvrStopTimeOption;
        public final ArrayMap<Integer, Integer> dvrStopTimeKeys = new ArrayMap<>();
        public final ArrayList<s_2> dvrStopTimeItems = new ArrayList<>();
        public String dvrLoggingOption;
        public final ArrayList<s_2> pendingOptions = new ArrayList<>();
        public SourceSettings sourceSettings;

        @Override
        public void d1(Bundle savedInstanceState) {
            syncInterval = x.getInt("sync_internal", 0);
            sourceSettings = x.getParcelable("arg_source_settings");

            super.d1(savedInstanceState);

            final EpgSource input = sourceSettings.createInput(M0(), null, false);


            Integer option = sourceSettings.descriptionRes;
            LinkedHashMap<Integer, CharSequence> channelNumberOptions = new LinkedHashMap<>();
            for (int i : new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 } ) {
                channelNumberOptions.put(i, SettingsStore.colorName(M0(), i));
            }
            for (Map.Entry<Integer, CharSequence> entry : channelNumberOptions.entrySet()) {
                // Maps list position to option key, so keys 1 to 9 land at positions 0 to 8.
                channelNumberKeys.put(channelNumberItems.size(), entry.getKey());
                // Plain option row with the default action values
                s_2 item = new s_2();
                item.a = channelNumberItems.size();
                item.c = entry.getValue();
                item.g = null;
                item.d = null;
                item.h = null;
                item.b = null;
                item.p = null;
                item.i = 0;
                item.j = 524289;
                item.k = 524289;
                item.l = 1;
                item.m = 1;
                item.f = 112;
                item.n = 0;
                item.o = null;
                channelNumberItems.add(item);
                // A null stored option matches no key, so no row is marked and channelNumberOption
                // stays null.
                if (entry.getKey().equals(option)) {
                    channelNumberOption = option;

                    s_2 channelNumbers = F1(1L);
                    if (channelNumbers != null) {
                        channelNumbers.d = entry.getValue();
                        // Posted to the main looper so the row update runs after the current
                        // main-thread work rather than inside d1.
                        new Handler(Looper.getMainLooper()).post(new SetupPageRowNotifier(this, channelNumbers));
                    }
                }
            }


            ArrayList includedIds = sourceSettings.pinTitleRes;
            input.loadChannelCategories(new ChannelCategoriesCallback(this, M0(), includedIds));


            Integer channelNameFilter = sourceSettings.pinDescriptionRes;
            LinkedHashMap<Integer, String> channelNameOptions = new LinkedHashMap<>();
            channelNameOptions.put(1, S0(R.string.setup_input_settings_channel_number_option_prefix));
            channelNameOptions.put(2, S0(R.string.setup_input_settings_channel_number_option_index));
            for (Map.Entry<Integer, String> entry : channelNameOptions.entrySet()) {
                // Same position-to-key scheme as above: position 0 holds option 1 (prefix) and
                // position 1 holds option 2 (index).
                categoryIdsByIndex.put(channelNameItems.size(), entry.getKey());
                s_2 item = new s_2();
                item.a = channelNameItems.size();
                item.c = entry.getValue();
                item.g = null;
                item.d = null;
                item.h = null;
                item.b = null;
                item.p = null;
                item.i = 0;
                item.j = 524289;
                item.k = 524289;
                item.l = 1;
                item.m = 1;
                item.f = 112;
                item.n = 0;
                item.o = null;
                channelNameItems.add(item);
                if (entry.getKey().equals(channelNameFilter)) {
                    channelNameOption = channelNameFilter;

                    s_2 channelName = F1(3L);
                    if (channelName != null) {
                        channelName.d = entry.getValue();
                        new Handler(Looper.getMainLooper()).post(new ChannelUpdateRunnable(this, channelName));
                    }
                }
            }


            // Categories are loaded off the main thread
            ArrayList includedCategories = sourceSettings.includedIds;
            MovieCategoriesCallback movieCategoriesCallback = new MovieCategoriesCallback(this, M0(), includedCategories);
            // The try covers only creating and starting the thread. Anything thrown inside
            // loadMovieCategories happens on the new thread and is not caught here; the same holds
            // for series categories below.
            try {
                new Thread(() -> input.loadMovieCategories(movieCategoriesCallback)).start();
            } catch (Exception e) {
                Log.e("wh.i", "Unhandled exception when getting movie categories", e);
            }

            ArrayList excludedCategories = sourceSettings.excludedIds;
            SeriesCategoriesCallback seriesCategoriesCallback = new SeriesCategoriesCallback(this, M0(), excludedCategories);
            try {
                new Thread(() -> input.loadSeriesCategories(seriesCategoriesCallback)).start();
            } catch (Exception e) {
                Log.e("wh.i", "Unhandled exception when getting series categories", e);
            }



            dvrFolder = sourceSettings.dvrFolder;

            Integer startOption = sourceSettings.minVersion;
            String[] startItems = R0().getStringArray(R.array.setup_input_settings_dvr_recording_start_time_items);
            String[] startValues = R0().getStringArray(R.array.setup_input_settings_dvr_recording_start_time_values);
            dvrStartTimeOption = addOptions(9L, startOption, dvrStartTimeKeys, dvrStartTimeItems, startItems, startValues);

            Integer stopOption = sourceSettings.maxVersion;
            String[] stopItems = R0().getStringArray(R.array.setup_input_settings_dvr_recording_stop_time_items);
            String[] stopValues = R0().getStringArray(R.array.setup_input_settings_dvr_recording_stop_time_values);
            dvrStopTimeOption = addOptions(10L, stopOption, dvrStopTimeKeys, dvrStopTimeItems, stopItems, stopValues);

            dvrLoggingOption = sourceSettings.deviceUuid;
        }

        @Override
        public void m1() {
            super.m1();

            s_2 filterOption = F1(4L);
            if (filterOption != null) {
                // Values other than 1 or 2, including null, show the default filter label.
                if (Objects.equals(sourceSettings.channelNameFilter, Integer.valueOf(1))) {
                    filterOption.d = S0(R.string.setup_input_settings_channel_name_filter_automatic);
                } else if (Objects.equals(sourceSettings.channelNameFilter, Integer.valueOf(2))) {
                    filterOption.d = S0(R.string.setup_input_settings_channel_name_filter_custom);
                } else {
                    filterOption.d = S0(R.string.setup_input_settings_channel_name_filter_default);
                }
                M1(G1(filterOption.a));
            }
        }
    }

    public static class EpgSourceFragment extends GuidedSettingsFragment {
        public StreamSource epgSource;
        public SourceSettings sourceSettings;
        public final LinkedHashMap<Long, String> epgUrls = new LinkedHashMap<>();
        public final LinkedHashMap<Long, String> shiftTimeOptions = new LinkedHashMap<>();

        public final androidx.fragment.app.r_2 filePickerLauncher;

        public EpgSourceFragment() {
            d.c_2 contract = new d.c_2();
            filePickerLauncher = (androidx.fragment.app.r_2) t1(new androidx.activity.result.b_2() {
                @Override
                public final void a(Object o) {
                    androidx.activity.result.a_2 result = (androidx.activity.result.a_2) o;
                    // Results that are null or not RESULT_OK are ignored. The picked path arrives
                    // as the intent's action string and replaces the URL field text.
                    if (result != null && result.s == Activity.RESULT_OK) {
                        Intent t = result.t;
                        if (t != null && t.getAction() != null) {
                            EpgSourceFragment fragment = EpgSourceFragment.this;
                            s_2 url = fragment.F1(0L);
                            if (url != null) {
                                url.h = t.getAction();
                                fragment.V1(url);
                                fragment.M1(fragment.G1(url.a));
                            }
                        }
                    }
                }
            }, contract);
        }


        @Override
        public void d1(Bundle savedInstanceState) {
            x.getInt("sync_internal", 0);
            sourceSettings = x.getParcelable("arg_source_settings");
            epgSource = x.getParcelable("arg_epg_source");

            for (SourceSettings s : allSourceSettings) {
                for (StreamSource n : s.entries) {
                    if (Boolean.FALSE.equals(n.getEnabled()) || epgUrls.containsValue(n.getUrl())) {
                        continue;
                    }
                    // Keys are 0, 1, 2 and so on in insertion order, and they become sub-action
                    // ids in O1, which X1 uses to look the URL back up. Only an explicit FALSE
                    // skips an entry, so a null flag counts as enabled. A URL seen before is kept
                    // once, under its first key.
                    epgUrls.put((long) epgUrls.size(), n.getUrl());
                }
            }

            // Builds 81 keys in milliseconds, from -72,000,000 to +72,000,000 in steps of
            // 1,800,000. Insertion order runs from the most negative shift upward, and both the
            // choice labels and the index lookup rely on that order.
            long dayShift = TimeUnit.HOURS.toMillis(20L);
            long timeShift = TimeUnit.MINUTES.toMillis(30L);
            for (long shift = -dayShift; shift <= dayShift; shift += timeShift) {
                if (shift == 0) {
                    shiftTimeOptions.put(shift, S0(R.string.setup_input_settings_epg_shift_time_default));
                } else {
                    shiftTimeOptions.put(shift, DeviceUtils.formatUtcOffset(shift));
                }
            }

            super.d1(savedInstanceState);
        }

        @Override
        public void O1(ArrayList actions) {
            TextAction.TextActionBuilder urlBuilder = new TextAction.TextActionBuilder(M0());
            urlBuilder.b = 0L;
            urlBuilder.l(R.string.setup_input_settings_epg_url);
            urlBuilder.l = S0(R.string.setup_input_settings_epg_url_description);
            urlBuilder.e = epgSource.getUrl();
            urlBuilder.f(!epgSource.isInternal());
            urlBuilder.e(!epgSource.isInternal());
            urlBuilder.i = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            actions.add(urlBuilder.m());

            if (!epgSource.isInternal()) {
                s_2 url = new s_2();
                url.a = 1L;
                url.c = S0(R.string.setup_input_settings_epg_local_url_description);
                url.g = null;
                url.d = null;
                url.h = null;
                url.b = null;
                url.p = null;
                url.i = 0;
                url.j = 524289;
                url.k = 524289;
                url.l = 1;
                url.m = 1;
                url.f = 112;
                url.n = 0;
                url.o = null;
                actions.add(url);


                ArrayList<s_2> urls = new ArrayList<>();
                urlsLoop:
                for (Map.Entry<Long, String> entry : epgUrls.entrySet()) {
                    String epgUrl = entry.getValue();
                    for (StreamSource s : sourceSettings.entries) {
                        if (Objects.equals(s.getUrl(), epgUrl)) {
                            continue urlsLoop;
                        }
                    }

                    url = new s_2();
                    url.a = entry.getKey();
                    // Numbering follows the filtered list, so labels run 1, 2, 3 even when the
                    // keys skip values.
                    url.c = String.format(Locale.getDefault(), "%s %d", S0(R.string.setup_input_epg), urls.size() + 1);
                    url.g = null;
                    url.d = "";
                    url.h = null;
                    url.b = null;
                    url.p = null;
                    url.i = 0;
                    url.j = 524289;
                    url.k = 524289;
                    url.l = 1;
                    url.m = 1;
                    url.f = 112;
                    url.n = 0;
                    url.o = null;
                    urls.add(url);
                }

                // The available URL row is added only when at least one other source offers a URL
                // this one lacks.
                if (!urls.isEmpty()) {
                    s_2.a_2 availableBuilder = new s_2.a_2(M0());
                    availableBuilder.b = 2L;
                    availableBuilder.l(R.string.setup_input_settings_epg_available_url);
                    availableBuilder.d(R.string.setup_input_settings_epg_available_url_description);
                    availableBuilder.k = urls;
                    actions.add(availableBuilder.m());
                }
            }


            if (shiftTimeOptions.size() > 0) {
                int shiftTimeIndex = -1;
                Long shiftTime = epgSource.getTimeShift();
                if (shiftTime != null) {
                    Long[] shiftTimes = shiftTimeOptions.keySet().toArray(new Long[0]);
                    for (int i = 0; i < shiftTimes.length; i++) {
                        if (Objects.equals(shiftTimes[i], shiftTime)) {
                            shiftTimeIndex = i;
                            break;
                        }
                    }
                }

                ChoiceAction.ChoiceActionBuilder choiceBuilder = new ChoiceAction.ChoiceActionBuilder(M0());
                choiceBuilder.b = 3L;
                choiceBuilder.l(R.string.setup_input_settings_epg_shift_time);
                choiceBuilder.d = "";
                choiceBuilder.l = shiftTimeOptions.values().toArray(new String[0]);
                // With 81 options (-20 h to +20 h in 30 minute steps), size / 2 is index 40, the
                // zero-shift default entry, so an unset or unmatched shift falls back to no shift.
                choiceBuilder.m = shiftTimeIndex < 0 ? shiftTimeOptions.size() / 2 : shiftTimeIndex;
                actions.add(choiceBuilder.m());
            }
        }

        @Override
        public void R1(ArrayList actions) {
            s_2.a_2 action = new s_2.a_2(M0());
            action.b = 102L;
            action.l(R.string.setup_button_done);
            actions.add(action.m());

            action = new s_2.a_2(M0());
            action.b = 104L;
            action.l(R.string.setup_button_cancel);
            actions.add(action.m());
        }

        @Override
        public androidx.leanback.widget.r_2.a_2 S1(Bundle savedInstanceState) {
            return new androidx.leanback.widget.r_2.a_2(
                    sourceSettings.info.title,
                    S0(R.string.setup_input_settings_epg_configure),
                    DeviceUtils.getAppName(M0(), false), null);
        }

        @Override
        public void T1(s_2 guidedAction) {
            final k0_2 fragmentManager = Q0();

            long action = guidedAction.a;
            if (action == 1L) {
                Intent i = new Intent(M0(), PathSelectorActivity.class);
                i.putExtra("select_mode", 1);
                i.putExtra("select_description", S0(R.string.setup_input_settings_epg_local_url));
                i.putStringArrayListExtra("file_filter", new ArrayList<>(Arrays.asList("xml", "xmltv", "gz", "xz", "m3u")));
                filePickerLauncher.a(i);
            } else if (action == 102L) {
                s_2 url = F1(0L);
                ChoiceAction timeShift = (ChoiceAction) F1(3L);
                if (url == null || timeShift == null) {
                    return;
                }
                Long[] shiftTimes = shiftTimeOptions.keySet().toArray(new Long[0]);
                // The chosen index maps back to a key because keySet and values of the same
                // LinkedHashMap iterate in the same order that built the labels.
                long timeShiftMillis = shiftTimes[timeShift.r];
                final StreamSource newSource = new StreamSource(
                        EpgSource.resolveUrl(url.h.toString().trim(), "http"),
                        epgSource.isInternal(),
                        timeShiftMillis != 0L ? timeShiftMillis : null,
                        epgSource.getEnabled());

                final Activity context = M0();
                final BackStackTag backStackFragment = new BackStackTag();
                // The back stack fragment is added before validation starts and is removed in the
                // callback before either the success or the error path runs.
                FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, backStackFragment, null, 1).g(false);


                sourceSettings.createInput(M0(), null, false).validateEpgSource(newSource, new ResultCallback() {
                    @Override
                    public void onResult(Object o) {
                        Integer result = (Integer) o;
                        // When the activity is destroyed or finishing, or X0() is false, the
                        // callback returns before touching fragments, so the back stack fragment
                        // is left in place.
                        if (context.isDestroyed() || context.isFinishing() || !EpgSourceFragment.this.X0()) {
                            Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
                            return;
                        }
                        androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fragmentManager);
                        ft.i(backStackFragment);
                        ft.g(true);

                        if (result != null && result.intValue() == 0) {
                            // An existing entry is replaced in place to keep its position. A
                            // source that indexOf does not find is appended instead.
                            int index = sourceSettings.entries.indexOf(epgSource);
                            if (index != -1) {
                                sourceSettings.entries.set(index, newSource);
                            } else {
                                sourceSettings.entries.add(newSource);
                            }
                            fragmentManager.R();
                            return;
                        }

                        String title = null;
                        String description = null;
                        // Result 0 is success. Result 15 gets the loading-specific message, and
                        // any other value, including null, gets the generic message with the raw
                        // result.
                        if (result != null && result.intValue() == 15) {
                            title = S0(R.string.setup_error_validation_epg_loading);
                            description = S0(R.string.setup_error_validation_epg_load_details);
                        }
                        if (title == null) {
                            title = S0(R.string.setup_error_validation);
                            description = T0(R.string.setup_error_validation_details, result);
                        }
                        DeviceUtils.showMessage(EpgSourceFragment.this.M0(), title, description);
                    }
                });
            } else if (action == 104L) {
                fragmentManager.R();
            }
        }

        @Override
        public boolean X1(s_2 subAction) {
            // Ids that are not in epgUrls are ignored, and the method returns true in every case.
            String generatedUrl = epgUrls.get(subAction.a);
            if (generatedUrl != null) {
                s_2 url = F1(0L);
                if (url != null) {
                    url.h = generatedUrl;
                    V1(url);
                    M1(G1(url.a));
                }
            }
            return true;
        }
    }

    public static final class SortEntry implements Comparable<SortEntry> {
        public final String code;
        public final String label;

        public SortEntry(String code, String label) {
            this.code = code;
            this.label = label;
        }

        @Override
        public final int compareTo(SortEntry sortEntry) {
            // Ordering uses the label only, so entries with equal labels and different codes
            // compare as equal.
            return label.compareTo(sortEntry.label);
        }
    }
}

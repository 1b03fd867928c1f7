package se.elvinix.tvlibrary.core.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.k0_2;

import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;
import factory.SourceFactory;
import json.JsonParser;
import model.Addon;
import model.ProxySettings;
import app.iptv.model.StreamSource;
import app.settings.TvSettings;
import app.epg2.InputSource;
import sources.SourceHandler;
import ui.FragmentHelper;
import app.ui.FullscreenActivity;
import ui.LoadingFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.utils.LibUtils;

/**
 * Setup screen for sources. The two static collections are shared by every fragment of this
 * activity, and each fragment reads them directly.
 */
public class SetupActivity extends FullscreenActivity {
    /**
     * Keyed by source type as returned by getSourceType. loadSources only builds a SourceSettings
     * for stored sources whose type has an entry here.
     */
    public static final LinkedHashMap<Integer, InputSource> sourceSettingsById = new LinkedHashMap<>();
    /**
     * Cleared and refilled by every loadSources call. When Done is chosen, every entry in it is
     * written back to settings.
     */
    public static final ArrayList<SourceSettings> allSourceSettings = new ArrayList<>();

    public SourcesFragment sourcesFragment;

    public static class SourcesFragment extends androidx.leanback.app.g_2 {
        public long lastSelectedActionId;
        public SourceSettings selectedSource;
        public int syncInternal = -1;
        public final androidx.fragment.app.r_2 exportLauncher;
        public final androidx.fragment.app.r_2 restoreLauncher;

        /**
         * Rebuilds allSourceSettings from stored settings. Stored sources whose type is not in
         * sourceSettingsById are skipped, so they are absent from the list that Done saves.
         */
        public static void loadSources(SourcesFragment fragment) {
            int syncInternal = fragment.syncInternal;
            // The addon block runs only when every bit of getNativeValueF() is also set in
            // syncInternal. The default syncInternal of -1 has all bits set, so it always passes.
            int flags = syncInternal & LibUtils.getInstance().getNativeValueF();
            if (flags == LibUtils.getInstance().getNativeValueF()) {
                // Addons are stored as JSON files in the app's external files folder
                File addonDirectory = new File(fragment.M0().getExternalFilesDir(null), "addons");
                if (addonDirectory.exists()) {
                    // Each file is parsed in its own try block, so one unreadable or malformed
                    // addon is logged and the rest still load.
                    for (File addonFile : addonDirectory.listFiles(new AddonFileFilter())) {
                        try {
                            if (addonFile == null) {
                                Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity",
                                        "Could not load addon: no file to load");
                            } else {
                                FileInputStream stream = new FileInputStream(addonFile);
                                InputStreamReader reader = new InputStreamReader(stream);
                                Addon addon = new JsonParser().readJson(Addon.class, reader);
                                reader.close();
                                stream.close();
                                if (addon != null) {
                                    // Every addon is stored under the same key, 512. With several
                                    // addon files, the last one parsed replaces the earlier ones,
                                    // and the key keeps its first insertion position.
                                    sourceSettingsById.put(512,
                                            new InputSource(addon.getKey(), null, addon.getName(), true,
                                                    addon.getFeatures().hasUrl(), addon.getFeatures().hasUsername(),
                                                    addon.getFeatures().hasPassword(), false,
                                                    addon.getFeatures().hasUserAgent(),
                                                    addon.getFeatures().hasEpgUrl(), addon.getFeatures().hasLogos(),
                                                    addon.getFeatures().hasGroups(), false, false, false, false,
                                                    addon.getFeatures().hasCatchup(),
                                                    addon.getFeatures().hasArchive(), false, false, false,
                                                    addon.getFeatures().hasVod(), addon.getFeatures().hasSeries(),
                                                    addon.getFeatures().hasRadio(), false, false, false, null, null,
                                                    null, false, null, false, false));
                                }
                            }
                        } catch (Exception e) {
                            Log.e("se.elvinix.tvlibrary.core.ui.SetupActivity",
                                    "Error while parsing addon: " + (addonFile != null ? addonFile.getName() : "unknown"), e);
                        }
                    }
                }
            }

            // Cleared first, so calling this again does not duplicate sources.
            allSourceSettings.clear();
            SettingsStore settings = new TvSettings(fragment.M0());
            for (Integer sourceId : settings.getSourceIds(false)) {
                int id = sourceId;
                if (sourceSettingsById.containsKey(settings.getSourceType(id, id))) {
                    SourceSettings source = new SourceSettings(fragment.M0(), id, settings.getSourceType(id, id),
                            sourceSettingsById.get(settings.getSourceType(id, id)));
                    source.enabled = settings.isEnabled(id);
                    source.setName(settings.getName(id, ""));

                    // Entries set by the constructor are replaced only when stored entries exist.
                    // With no stored entries, the constructor's entries are kept.
                    int entryCount = settings.getEntries(id).size();
                    List<StreamSource> entries = source.entries;
                    if (entryCount > 0 && entries.size() > 0) {
                        entries.clear();
                    }
                    for (StreamSource entry : settings.getEntries(id)) {
                        entries.add(entry);
                    }

                    source.sortOrder = settings.getSortOrder(id, 0);
                    source.autoRefresh = settings.getAutoRefresh(id);
                    source.hideEmpty = settings.getHideEmpty(id);
                    source.preferHd = settings.getPreferHd(id);
                    source.address = settings.getAddress(id, "");
                    source.username = settings.getUsername(id, "");
                    source.password = settings.getPassword(id, null);
                    source.userAgent = settings.getUserAgent(id, "");
                    source.headers = settings.getHeaders(id);

                    // A null or empty stored EPG URL becomes "", so the field is never null after
                    // loading.
                    String epgUrl = settings.getEpgUrl(id, "");
                    if (!TextUtils.isEmpty(epgUrl)) {
                        source.epgUrl = epgUrl;
                    } else {
                        source.epgUrl = "";
                    }

                    source.epgShift = settings.getEpgShift(id, null);
                    for (String group : settings.getChannelGroups(id)) {
                        source.channelGroups.add(group);
                    }
                    source.refreshInterval = settings.getRefreshInterval(id);
                    source.epgRefreshInterval = settings.getEpgRefreshInterval(id);

                    String logoUrl = settings.getLogoUrl(id);
                    if (!TextUtils.isEmpty(logoUrl)) {
                        source.logoUrl = logoUrl;
                    } else {
                        source.logoUrl = "";
                    }

                    // The proxy is parsed only when JSON is stored. Otherwise the constructor's
                    // value stays.
                    String proxyJson = settings.getProxyJson(id);
                    if (!TextUtils.isEmpty(proxyJson)) {
                        source.proxy = new JsonParser().parseJson(ProxySettings.class, proxyJson);
                    }

                    for (String channel : settings.getHiddenChannels(id)) {
                        source.hiddenChannels.add(channel);
                    }
                    for (String channel : settings.getFavoriteChannels(id)) {
                        source.favoriteChannels.add(channel);
                    }
                    source.catchupType = settings.getCatchupType(id);
                    source.catchupDays = settings.getCatchupDays(id, null);
                    source.catchupOffset = settings.getCatchupOffset(id, null);
                    source.catchupTemplate = settings.getCatchupTemplate(id);
                    source.lastUpdated = settings.getLastUpdated(id);
                    source.useProxy = settings.getUseProxy(id);

                    String macAddress = settings.getMacAddress(id, "");
                    if (!TextUtils.isEmpty(macAddress)) {
                        source.macAddress = macAddress;
                    } else {
                        source.macAddress = "";
                    }

                    source.serialNumber = settings.getSerialNumber(id);
                    source.deviceId = settings.getDeviceId(id);
                    source.token = settings.getToken(id);
                    source.includeVod = settings.getIncludeVod(id);
                    source.includeSeries = settings.getIncludeSeries(id);
                    source.includeRadio = settings.getIncludeRadio(id);
                    source.includeAdult = settings.getIncludeAdult(id);
                    source.sortChannels = settings.getSortChannels(id);
                    source.preferEpgLogos = settings.getPreferEpgLogos(id);

                    // Read straight from preferences. For source id 3 the key is "3_tuner_count",
                    // and it falls back to 0 when missing.
                    String tunerCountKey = String.format("%d_tuner_count", sourceId);
                    source.tunerCount = settings.preferences.getInt(tunerCountKey, 0);
                    allSourceSettings.add(source);
                }
            }
        }

        @Override
        public final void R1(ArrayList list) {
            androidx.leanback.widget.s_2.a_2 done = new androidx.leanback.widget.s_2.a_2(M0());
            // Id 102 is the one T1 treats as Done.
            done.b = 102L;
            done.l(se.quanotec.sparkle.R.string.setup_button_done);
            // Done stays disabled until syncInternal is 0 or more, so the default of -1 keeps it
            // off.
            done.f(syncInternal >= 0);
            list.add(done.m());
        }

        @Override
        public final androidx.leanback.widget.r_2.a_2 S1(Bundle bundle) {
            return new androidx.leanback.widget.r_2.a_2(S0(se.quanotec.sparkle.R.string.setup_sources),
                    S0(se.quanotec.sparkle.R.string.setup_sources_description), DeviceUtils.getAppName(M0(), false), null);
        }

        /**
         * Dispatches on action id: 0 adds a source, 7 exports, 8 restores and 102 finishes. For
         * any other action, its id is remembered in lastSelectedActionId when c() is true.
         */
        @Override
        public final void T1(androidx.leanback.widget.s_2 action) {
            final k0_2 fragmentManager = J;
            long actionId = action.a;
            if (actionId == 0L) {
                Bundle bundle = new Bundle();
                bundle.putInt("sync_internal", this.syncInternal);
                SetupActivity.AddSourceFragment addSourceFragment = new SetupActivity.AddSourceFragment();
                addSourceFragment.y1(bundle);
                androidx.leanback.app.g_2.C1(fragmentManager, addSourceFragment);
                return;
            }
            if (actionId == 7L) {
                // Export only starts when checkPurchase passes. Otherwise the action does nothing.
                if (DeviceUtils.checkPurchase(M0(), this.syncInternal, LibUtils.getInstance().getNativeValueF(), null)) {
                    Intent intent = new Intent(M0(), PathSelectorActivity.class);
                    // select_mode 0 is used for export and 1 for restore.
                    intent.putExtra("select_mode", 0);
                    intent.putExtra("select_description",
                            S0(se.quanotec.sparkle.R.string.setup_source_export_configuration));
                    exportLauncher.a(intent);
                    return;
                }
            } else if (actionId == 8L) {
                if (DeviceUtils.checkPurchase(M0(), this.syncInternal, LibUtils.getInstance().getNativeValueF(), null)) {
                    Intent intent = new Intent(M0(), PathSelectorActivity.class);
                    intent.putExtra("select_mode", 1);
                    intent.putExtra("select_description",
                            S0(se.quanotec.sparkle.R.string.setup_source_restore_configuration));
                    intent.putStringArrayListExtra("file_filter",
                            new ArrayList<>(Arrays.asList(new String[]{"bak", "m3u"})));
                    intent.putExtra("show_web_locations", true);
                    restoreLauncher.a(intent);
                    return;
                }
            } else {
                if (actionId == 102L) {
                    // Done flow: show a loading fragment, clean up removed sources on a worker
                    // thread, then post saveSources to the main thread.
                    final TvSettings settings = new TvSettings(M0());

                    // Runs on the main thread once removed sources have been cleaned up
                    final Runnable saveSources = new Runnable() {
                        @Override
                        public final void run() {
                            SharedPreferences preferences = settings.preferences;
                            // Registers sources that are in the list but not yet among the stored
                            // ids, such as newly added ones.
                            for (SourceSettings source : allSourceSettings) {
                                if (!settings.getSourceIds(false).contains(source.id)) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    settings.addSourceId(editor, source.id);
                                    editor.apply();
                                }
                            }

                            // Drops stored ids that no longer have a SourceSettings from the
                            // semicolon-separated "source_list". For example, "1;4;7" without 4
                            // becomes "1;7".
                            for (Integer sourceId : settings.getSourceIds(false)) {
                                int id = sourceId;
                                if (findById(id) == null) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    String sourceList = preferences.getString("source_list", null);
                                    List<String> ids = new ArrayList<>();
                                    if (!TextUtils.isEmpty(sourceList)) {
                                        ids = new ArrayList<>(Arrays.asList(sourceList.split(";")));
                                    }
                                    if (ids.contains(String.valueOf(id))) {
                                        ids.remove(String.valueOf(id));
                                        editor.putString("source_list", TextUtils.join(";", ids));
                                    }
                                    editor.apply();
                                }
                            }
                            // The id list changes are committed before any per-source save.
                            settings.commitChanges(false);

                            // Sources are saved in list order. The first failure shows an error
                            // and returns, so later sources are not saved and the sync broadcasts
                            // and completion screen are skipped. Sources saved before the failure
                            // stay saved.
                            for (SourceSettings source : allSourceSettings) {
                                Boolean saved = Boolean.FALSE;
                                try {
                                    settings.saveSource(source.id, source.kind, source.template.key,
                                            Boolean.TRUE.equals(source.isNew), source.enabled, source.name,
                                            source.entries, source.sortOrder != null ? source.sortOrder : 0,
                                            source.autoRefresh != null ? source.autoRefresh : false,
                                            source.hideEmpty != null ? source.hideEmpty : false,
                                            source.preferHd != null ? source.preferHd : false,
                                            source.address, source.username,
                                            source.template.supportsPassword ? source.password : null,
                                            source.userAgent, source.headersAsString(), source.epgUrl,
                                            source.epgShift, source.channelGroups, source.refreshInterval,
                                            source.epgRefreshInterval, source.logoUrl, source.proxyAsString(),
                                            source.hiddenChannels, source.favoriteChannels, source.catchupType,
                                            source.catchupDays, source.catchupOffset, source.catchupTemplate,
                                            source.lastUpdated, source.useProxy != null ? source.useProxy : false,
                                            source.macAddress, source.serialNumber, source.deviceId, source.token,
                                            source.includeVod, source.includeSeries, source.includeRadio,
                                            source.includeAdult, source.sortChannels, source.preferEpgLogos,
                                            source.tunerCount);
                                    // isNew is cleared only after a successful save, so a failed
                                    // source is still treated as new next time.
                                    source.isNew = Boolean.FALSE;
                                    saved = Boolean.TRUE;
                                } catch (Exception e) {
                                    // Reported to the user below
                                }
                                if (!saved) {
                                    DeviceUtils.showMessage(M0(), S0(se.quanotec.sparkle.R.string.setup_error_save), null);
                                    return;
                                }
                            }

                            // Both sync broadcasts are sent only after every source saved, and
                            // each carries the same syncInternal.
                            Intent dvrSyncIntent = new Intent(M0(), TaskReceiver.class);
                            dvrSyncIntent.putExtra("sync_internal", syncInternal);
                            dvrSyncIntent.setAction("se.elvinix.intent.TASK_START_DVR_SYNC");
                            M0().sendBroadcast(dvrSyncIntent);

                            Intent homescreenSyncIntent = new Intent(M0(), TaskReceiver.class);
                            homescreenSyncIntent.putExtra("sync_internal", syncInternal);
                            homescreenSyncIntent.setAction("se.elvinix.intent.TASK_START_HOMESCREEN_SYNC");
                            M0().sendBroadcast(homescreenSyncIntent);

                            Bundle bundle = new Bundle();
                            bundle.putInt("sync_internal", syncInternal);
                            SetupActivity.CompletionFragment completionFragment = new SetupActivity.CompletionFragment();
                            completionFragment.y1(bundle);
                            androidx.leanback.app.g_2.C1(fragmentManager, completionFragment);
                        }
                    };

                    final LoadingFragment loadingFragment = new LoadingFragment();
                    FragmentHelper.addFragment(fragmentManager, android.R.id.content, loadingFragment, null, 1).g(false);
                    // The activity is captured once here, and the worker thread uses this
                    // reference.
                    final androidx.fragment.app.y_2 activity = M0();

                    // Sources that were removed are cleaned up in the background before saving
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            SettingsStore store = settings;
                            // This runs before saveSources, so the stored ids still include
                            // removed sources. Their handlers can clean up before the ids are
                            // dropped from "source_list".
                            Iterator<Integer> iterator = store.getSourceIds(false).iterator();
                            while (iterator.hasNext()) {
                                int id = iterator.next();
                                SourceSettings source = findById(id);
                                if (source == null) {
                                    try {
                                        // A null handler means nothing is removed for that id. An
                                        // unknown source type is logged, and the loop moves on to
                                        // the next id.
                                        SourceHandler handler = SourceFactory.createHandler(activity, store, null, id);
                                        if (handler != null) {
                                            boolean removeAll = true;
                                            if (source != null || store.preferences.getLong("startup_time", -1L) % 10L != 0L) {
                                                removeAll = false;
                                            }
                                            handler.remove(removeAll);
                                        }
                                    } catch (IllegalArgumentException e) {
                                        Log.e("se.elvinix.tvlibrary.core.ui.SetupActivity", "Source type not found", e);
                                    } catch (Exception e) {
                                        Log.e("se.elvinix.tvlibrary.core.ui.SetupActivity",
                                                "Error while handling removed source", e);
                                    }
                                }
                            }

                            // The loading fragment is removed and saving continues only if the
                            // activity is neither destroyed nor finishing and X0() is true.
                            // Otherwise nothing is saved and the loading fragment is left in
                            // place.
                            if (!activity.isDestroyed() && !activity.isFinishing() && X0()) {
                                androidx.fragment.app.a_2 transaction = androidx.fragment.app.o_2.e(fragmentManager, fragmentManager);
                                transaction.i(loadingFragment);
                                transaction.g(true);
                                // saveSources touches the UI (messages and fragment transactions),
                                // so it is posted to the main looper.
                                new Handler(Looper.getMainLooper()).post(saveSources);
                                return;
                            }
                            Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity",
                                    "Activity was destroyed before async task was finished");
                        }
                    }).start();
                    return;
                }
                if (action.c()) {
                    lastSelectedActionId = action.a;
                }
            }
        }
    }
}

package se.elvinix.tvlibrary.core.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.callbacks.ConsumerAdapter;
import app.epg2.EpgSource;
import app.epg2.SourceProvider;
import app.iptv.model.StreamSource;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.ui.BackStackTag;
import app.ui.FragmentTransactionAction;
import app.ui.FullscreenActivity;
import app.ui.RefreshOnErrorTask;
import app.ui.RefreshTask;
import app.ui.SetupObserver;
import billing.BillingManager;
import purchases.PurchaseFlags;
import strings.Concat;
import text.BuilderConcat;
import work.TaskStatusManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

public class SetupActivity extends FullscreenActivity {

    /**
     * These lists are static, so their contents are shared by every instance of this activity and
     * its fragments.
     */
    public static final LinkedHashMap<Integer, SourceProvider> sourceProviders = new LinkedHashMap<>();
    /**
     * List order is display order; the up and down keys in handleKey reorder it, and remove
     * deletes from it.
     */
    public static final ArrayList<SourceSettings> allSourceSettings = new ArrayList<>();
    /**
     * SourcesFragment sets this when its view is created and sets it back to null in g1.
     */
    public SourcesFragment sourcesFragment;

    public static class SourcesFragment extends GuidedStepSupportFragment {

        /**
         * This stays -1 until the billing query answers. Success stores the purchase summary and
         * failure stores 0. Every build checks for a value of 0 or more, and the value goes to
         * child fragments under "sync_internal".
         */
        public int selectedIndex = -1;
        public long lastTimestamp;
        /**
         * Non-null while a source is selected for moving; null otherwise.
         */
        public SourceSettings currentSource;

        /**
         * Handles a sub-action chosen under a source row. The sub-action ids 1 to 6 match those
         * built in m1. Every path returns true, even when no row or source is found.
         */
        @Override
        public final boolean X1(final GuidedAction action) {
            final Action row = F1(lastTimestamp);
            if (row == null)
                return true;

            // Source rows use ids offset by 1000
            if (row.a >= 1000L) {
                // Source row ids carry a 1000 offset, so it is removed here to get the source id;
                // row 1003 maps back to source 3.
                final SourceSettings found = findById((int) row.a - 1000);
                if (found != null) {
                    final int sourceId = found.id;
                    final List<StreamSource> entries = found.entries;
                    final FragmentManager fragmentManager = J;
                    if (action.a == 1L) {
                        // Edit builds a new SourceSettings and copies fields over; entries,
                        // options and the string lists are copied element by element, while the
                        // other fields are assigned directly.
                        SourceSettings sourceSettings = new SourceSettings(M0(), sourceId, found.kind, found.template);
                        sourceSettings.setHost(found.host);
                        // The new settings may arrive with entries of their own; these are dropped
                        // only when the found source has entries to copy, so a found source with
                        // no entries leaves them in place.
                        if (entries.size() > 0 && sourceSettings.entries.size() > 0) {
                            sourceSettings.entries.clear();
                        }
                        for (StreamSource entry : entries)
                            sourceSettings.entries.add(new StreamSource(entry.getUrl(), entry.isInternal(), entry.getTimeShift(), entry.getEnabled()));

                        sourceSettings.port = found.port;
                        sourceSettings.secure = found.secure;
                        sourceSettings.authRequired = found.authRequired;
                        sourceSettings.verified = found.verified;
                        sourceSettings.username = found.username;
                        sourceSettings.password = found.password;
                        sourceSettings.deviceId = found.deviceId;
                        sourceSettings.token = found.token;
                        sourceSettings.options.clear();
                        sourceSettings.options.putAll(found.options);
                        // Null or empty titles are stored as "", and pin and customParam below are
                        // handled the same way.
                        if (!TextUtils.isEmpty(found.titleRes)) {
                            sourceSettings.titleRes = found.titleRes;
                        }
                        else {
                            sourceSettings.titleRes = "";
                        }
                        sourceSettings.descriptionRes = found.descriptionRes;
                        for (String titleRes : found.pinTitleRes)
                            sourceSettings.pinTitleRes.add(titleRes);
                        sourceSettings.pinDescriptionRes = found.pinDescriptionRes;
                        sourceSettings.parameters = found.parameters;
                        if (!TextUtils.isEmpty(found.pin)) {
                            sourceSettings.pin = found.pin;
                        } else {
                            sourceSettings.pin = "";
                        }
                        sourceSettings.extraSettings = found.extraSettings;
                        for (String included : found.includedIds)
                            sourceSettings.includedIds.add(included);
                        for (String excluded : found.excludedIds)
                            sourceSettings.excludedIds.add(excluded);
                        sourceSettings.reserved = found.reserved;
                        sourceSettings.minVersion = found.minVersion;
                        sourceSettings.maxVersion = found.maxVersion;
                        sourceSettings.deviceUuid = found.deviceUuid;
                        sourceSettings.lastUpdated = found.lastUpdated;
                        sourceSettings.pinRequired = found.pinRequired;
                        if (!TextUtils.isEmpty(found.customParam)) {
                            sourceSettings.customParam = found.customParam;
                        } else {
                            sourceSettings.customParam = "";
                        }
                        // visible is a Boolean, so a null value counts as false here.
                        sourceSettings.visible = Boolean.TRUE.equals(found.visible);
                        sourceSettings.enabledByDefault = found.enabledByDefault;
                        sourceSettings.login = found.login;
                        sourceSettings.secret = found.secret;
                        sourceSettings.apiKey = found.apiKey;
                        sourceSettings.hasEpg = found.hasEpg;
                        sourceSettings.supportsRecording = found.supportsRecording;
                        sourceSettings.supportsTimeshift = found.supportsTimeshift;
                        sourceSettings.multiRoom = found.multiRoom;
                        sourceSettings.useProxy = found.useProxy;
                        sourceSettings.autoDiscover = found.autoDiscover;
                        sourceSettings.priority = found.priority;
                        // The copy handed to the editor is always marked enabled, whatever the
                        // listed source holds.
                        sourceSettings.enabled = Boolean.TRUE;

                        Bundle args = new Bundle();
                        // The billing result reaches the editor under "sync_internal".
                        args.putInt("sync_internal", selectedIndex);
                        args.putParcelable("arg_source_settings", sourceSettings);
                        DvrSettingsFragment fragment = new DvrSettingsFragment();
                        fragment.y1(args);
                        GuidedStepSupportFragment.C1(fragmentManager, fragment);
                        return true;
                    }
                    else if (action.a == 2L) {
                        // Enable/disable changes the listed entry in place. The row icon and this
                        // action's label are then updated from the new value, and each is redrawn
                        // at its own position.
                        found.enabledByDefault = !found.enabledByDefault;
                        found.visible = Boolean.TRUE;

                        row.b = found.enabledByDefault ? M0().getDrawable(R.drawable.checkbox_selected) : M0().getDrawable(R.drawable.checkbox_unselected);
                        int index = G1(row.a);
                        M1(index);

                        action.c = found.enabledByDefault ? S0(R.string.setup_source_disable) : S0(R.string.setup_source_enable);
                        index = G1(action.a);
                        M1(index);
                        return true;
                    }
                    else if (action.a == 3L) {
                        // Selecting a source starts moving it; handleKey reorders it with up and
                        // down.
                        setSelectedSource(found);
                        return true;
                    }
                    else if (action.a == 4L) {
                        // The source is looked up again by id before removal; if it is already
                        // gone, only the rebuild runs.
                        SourceSettings removed = findById(sourceId);
                        if (removed != null) {
                            allSourceSettings.remove(removed);
                        }

                        m1();
                        return true;
                    }
                    else if (action.a == 5L) {
                        // Clear cache runs the clear on a separate thread while a progress
                        // fragment is shown, then removes that fragment and shows a message.
                        final Runnable notifyClearedTask = new Runnable() {
                            @Override
                            public void run() {
                                found.visible = Boolean.TRUE;

                                DeviceUtils.showMessage(M0(), S0(R.string.notification_cache_cleared), null);
                            }
                        };
                        final BackStackTag newFragment = new BackStackTag();

                        // The progress fragment added here is the one the worker thread removes
                        // after clearing.
                        FragmentTransactionAction.add(fragmentManager, android.R.id.content, newFragment, null, 1).g(false);

                        final FragmentActivity hostActivity = M0();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                EpgSource input = found.createInput(M0(), null, false);
                                input.clearCache(false);

                                // By this point the cache is already cleared; if the activity is
                                // gone, the progress fragment is not removed and no message is
                                // shown.
                                if (hostActivity.isDestroyed() || hostActivity.isFinishing() || !X0()) {
                                    Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
                                    return;
                                }

                                androidx.fragment.app.a_2 transaction = androidx.fragment.app.o_2.e(fragmentManager, fragmentManager);
                                transaction.i(newFragment);
                                transaction.g(true);

                                // The message is posted to the main looper because this code runs
                                // on the worker thread.
                                new Handler(Looper.getMainLooper()).post(notifyClearedTask);
                            }
                        }).start();

                        return true;
                    }
                    else if (action.a == 6L) {
                        // About passes the listed entry itself rather than a copy.
                        Bundle args = new Bundle();
                        args.putInt("sync_internal", selectedIndex);
                        args.putParcelable("arg_source_settings", found);
                        ChannelSetupFragment fragment = new ChannelSetupFragment();
                        fragment.y1(args);
                        GuidedStepSupportFragment.C1(fragmentManager, fragment);
                        return true;
                    }
                }
            }
            return true;
        }

        /**
         * Up and down move the selected source one place and return false; nothing moves past
         * either end. Only a select key while a source is selected returns true, and it ends the
         * move.
         */
        public final boolean handleKey(final int keyCode) {
            if (currentSource == null || !DeviceUtils.isSelectKeyCode(keyCode)) {
                if (currentSource != null && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    int index = allSourceSettings.indexOf(currentSource);
                    if (index != -1) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && index > 0) {
                            allSourceSettings.remove(currentSource);
                            // Index is above 0 here, so the source is reinserted one place up;
                            // index 2 becomes 1.
                            allSourceSettings.add(Math.max(0, index - 1), currentSource);
                            m1();
                            return false;
                        }
                        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && index < allSourceSettings.size() - 1) {
                            allSourceSettings.remove(currentSource);
                            // After the remove the list is one shorter, so inserting at index + 1
                            // moves the source down one place; with four sources and index 1, the
                            // list has three after the remove and the source goes back in at 2.
                            allSourceSettings.add(Math.min(allSourceSettings.size(), index + 1), currentSource);
                            m1();
                        }
                    }
                }
                return false;
            }

            setSelectedSource(null);
            return true;
        }

        @Override
        public final void d1(Bundle savedInstanceState) {
            super.d1(savedInstanceState);

            final FragmentActivity hostActivity = M0();
            final BillingManager billing = new BillingManager();
            billing.listener = new BillingManager.BillingListener() {
                @Override
                public final void onPurchasesLoaded(int summary, ArrayList purchases) {
                    // Billing is released before the activity check, so the connection is released
                    // even when the result is dropped.
                    billing.release();

                    if (hostActivity == null || hostActivity.isDestroyed() || hostActivity.isFinishing()) {
                        Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
                        return;
                    }
                    SourcesFragment sourcesFragment = SourcesFragment.this;
                    sourcesFragment.selectedIndex = summary;
                    SourcesFragment.loadSources(sourcesFragment);
                    View view = sourcesFragment.W;
                    if (view != null) {
                        view.post(new RefreshTask(0, this));
                    }
                }

                @Override
                public final void onPurchasesFailed(int resultCode) {
                    billing.release();

                    if (hostActivity == null || hostActivity.isDestroyed() || hostActivity.isFinishing()) {
                        Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
                        return;
                    }
                    SourcesFragment sourcesFragment = SourcesFragment.this;
                    // A failed purchase query still leaves selectedIndex at 0, which is not
                    // negative, so the rows are built as they are after a successful query.
                    sourcesFragment.selectedIndex = 0;
                    SourcesFragment.loadSources(sourcesFragment);

                    View view = sourcesFragment.W;
                    if (view != null) {
                        view.post(new RefreshOnErrorTask(0, this));
                    }
                }
            };
            billing.connect(M0());
        }

        /**
         * Passing null ends moving. Either way action 102 is updated and the list rebuilt.
         */
        public final void setSelectedSource(final SourceSettings settings) {
            this.currentSource = settings;

            if (settings != null) {
                final GuidedAction action = H1(102L);
                if (action != null) {
                    action.i(0, 32);
                    action.i(0, 16);
                    N1(I1(action.a));
                }
            }
            else {
                final GuidedAction action = H1(102L);
                if (action != null) {
                    action.j(true);
                    action.h(true);
                    N1(I1(action.a));
                }
            }

            m1();
        }

        @Override
        public final View e1(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // The cast requires the host to be a SetupActivity.
            SetupActivity activity = (SetupActivity) M0();
            activity.sourcesFragment = this;

            return super.e1(inflater, container, savedInstanceState);
        }

        @Override
        public final void g1() {
            SetupActivity activity = (SetupActivity) M0();
            activity.sourcesFragment = null;

            super.g1();
        }

        /**
         * Rebuilds the full action list from allSourceSettings on every call. The fixed rows are 0
         * (add), 7 (export) and 8 (restore), with one row per source in list order.
         */
        @Override
        public final void m1() {
            super.m1();

            ArrayList<GuidedAction> actions = new ArrayList<>();
            GuidedAction.Builder builder;

            builder = new GuidedAction.Builder(M0());
            builder.b = 0L;
            boolean restoreEnabled = false;
            String title;
            if (selectedIndex >= 0 && allSourceSettings.size() != 0) {
                if (LibUtils.getInstance().getNativeValueF() != LibUtils.getInstance().getNativeValueF()) {
                    title = S0(R.string.setup_source_add) + " (" + T0(R.string.purchase_plus, DeviceUtils.getAppName(M0(), false)) + ")";
                }
                else {
                    title = S0(R.string.setup_source_add);
                }
            }
            else {
                title = S0(R.string.setup_source_add);
            }
            builder.c = title;
            builder.g(currentSource == null);
            if (selectedIndex >= 0 && currentSource == null && allSourceSettings.size() != 0) {
                if ((selectedIndex & LibUtils.getInstance().getNativeValueF()) == LibUtils.getInstance().getNativeValueF()) {
                }
            }
            builder.f(true);
            actions.add(builder.m());

            for (SourceSettings settings : allSourceSettings) {
                List<GuidedAction> contextActions = new ArrayList<>();
                GuidedAction.Builder contextActionBuilder = new GuidedAction.Builder(M0());
                contextActionBuilder.b = 1L;
                ConsumerAdapter.collectItem(contextActionBuilder, R.string.setup_source_edit, contextActions);

                int sourceId = settings.id;
                String title1 = settings.enabledByDefault ? S0(R.string.setup_source_disable) : S0(R.string.setup_source_enable);

                builder = new GuidedAction.Builder(M0());
                builder.b = 2L;
                builder.c = title1;
                contextActions.add(builder.m());

                String title2 = S0(R.string.setup_source_move);

                builder = new GuidedAction.Builder(M0());
                builder.b = 3L;
                builder.c = title2;
                contextActions.add(builder.m());

                builder = new GuidedAction.Builder(M0());
                builder.b = 4L;
                builder.l(R.string.setup_source_remove);
                contextActions.add(builder.m());

                builder = new GuidedAction.Builder(M0());
                builder.b = 5L;
                builder.l(R.string.setup_source_clearcache);
                contextActions.add(builder.m());

                builder = new GuidedAction.Builder(M0());
                builder.b = 6L;
                builder.l(R.string.setup_source_about);
                contextActions.add(builder.m());

                // An input is created for every source on every rebuild.
                EpgSource input = settings.createInput(M0(), null, false);

                builder = new GuidedAction.Builder(M0());
                // Source id 5 gives row id 1005. With non-negative source ids this stays clear of
                // the fixed ids 0, 7, 8 and 102.
                long rowId = builder.b = sourceId + 1000;
                builder.f = settings.enabledByDefault ? M0().getDrawable(R.drawable.checkbox_selected) : M0().getDrawable(R.drawable.checkbox_unselected);
                builder.c = settings.template.name;

                input.getSourceName();
                if (!TextUtils.isEmpty(null)) {
                    input.getSourceName();
                }
                else if (!TextUtils.isEmpty(settings.titleRes)) {
                    String description = settings.titleRes;
                }
                else {
                    String description = settings.host;
                }
                builder.d = "";
                builder.k = contextActions;
                // While a source is selected for moving, only its own row gets true here; every
                // other source row gets false.
                builder.g(currentSource == null || currentSource.id == sourceId);
                if (selectedIndex >= 0 && (currentSource == null || currentSource.id == sourceId))
                    builder.f(true);
                else
                    builder.f(false);
                actions.add(builder.m());
                M1(G1(rowId));
            }

            builder = new GuidedAction.Builder(M0());
            builder.b = 7L;
            builder.c = S0(R.string.setup_source_export_configuration);
            builder.g(currentSource == null);
            if (selectedIndex >= 0 && currentSource == null)
                builder.f(true);
            else
                builder.f(false);
            actions.add(builder.m());

            builder = new GuidedAction.Builder(M0());
            builder.b = 8L;
            builder.c = S0(R.string.setup_source_restore_configuration);
            builder.g(currentSource == null);
            if (selectedIndex >= 0 && currentSource == null)
                builder.f(true);
            else
                builder.f(restoreEnabled);
            actions.add(builder.m());

            if (selectedIndex >= 0) {
                final GuidedAction action = H1(102L);
                if (action != null) {
                    action.h(true);
                    N1(I1(action.a));
                }
            }

            Z1(actions);
        }
    }

    /**
     * Starts a sync broadcast when created and lists each enabled source with zeroed counts.
     */
    public static class SetupFinishedFragment extends GuidedStepSupportFragment {

        public String shortStatsFormat;
        public int syncInternal;
        public String fullStatsFormat;
        public final HashMap<SourceSettings, SyncStats> syncStats = new HashMap<>();

        @Override
        public final void O1(ArrayList actions) {
            Integer zero = 0;
            String channels = S0(R.string.setup_sync_channels);
            String logotypes = S0(R.string.setup_sync_logotypes);
            String plusSuffix = getPlusSuffix();
            String programs = S0(R.string.setup_sync_programs);
            String movies = S0(R.string.setup_sync_movies);
            String series = S0(R.string.setup_sync_series);
            // The full format holds five %d placeholders and the short one three, so the argument
            // counts at the format calls must match them.
            fullStatsFormat = BuilderConcat.finish(new StringBuilder().append(channels).append(": %d\n").append(logotypes).append(": %d").append(plusSuffix)
                    .append("\n").append(programs).append(": %d\n").append(movies), ": %d\n", series, ": %d");
            String shortChannels = S0(R.string.setup_sync_channels);
            String shortLogotypes = S0(R.string.setup_sync_logotypes);
            String shortPlusSuffix = getPlusSuffix();
            String shortPrograms = S0(R.string.setup_sync_programs);
            shortStatsFormat = BuilderConcat.finish(new StringBuilder().append(shortChannels).append(": %d\n").append(shortLogotypes).append(": %d").append(shortPlusSuffix), "\n",
                    shortPrograms, ": %d");
            for (SourceSettings settings : allSourceSettings) {
                if (settings.enabledByDefault) {
                    EpgSource input = settings.createInput(M0(), null, false);
                    if (!TextUtils.isEmpty(input.getSourceName())) {
                        input.getSourceName();
                    }
                    GuidedAction.Builder builder = new GuidedAction.Builder(M0());
                    builder.b = settings.id;
                    builder.c = Concat.join(settings.template.name, 0 != 0 ? android.support.v4.media.a_2.c(" (", null, ")") : "");
                    // Multi-room sources use the five-value format and all others the three-value
                    // one; every count starts at zero.
                    builder.d = settings.multiRoom.booleanValue() ? String.format(fullStatsFormat, zero, zero, zero, zero, zero)
                            : String.format(shortStatsFormat, zero, zero, zero);
                    builder.k(2, 2);
                    builder.j();
                    actions.add(builder.m());
                }
            }
        }

        @Override
        public final void R1(ArrayList actions) {
            GuidedAction.Builder builder = new GuidedAction.Builder(M0());
            builder.b = 103L;
            builder.l(R.string.setup_button_close);
            builder.k(0, 16);
            actions.add(builder.m());
        }

        @Override
        public final GuidanceStylist.Guidance S1(Bundle savedInstanceState) {
            // The default is one day (86400000 ms). The interval is matched as text against the
            // values array, and its name is shown only when that index also exists in the items
            // array.
            long interval = new TvSettings(M0()).getSyncInterval(86400000L);
            List<String> items = Arrays.asList(R0()
                    .getStringArray(R.array.settings_synchronization_interval_items));
            int index = Arrays.asList(R0()
                    .getStringArray(R.array.settings_synchronization_interval_values))
                    .indexOf(String.valueOf(interval));
            String intervalName;
            if (index != -1 && index < items.size()) {
                intervalName = items.get(index);
            } else {
                intervalName = null;
            }
            String title = S0(R.string.setup_finished);
            String description = Concat.join(T0(R.string.setup_finished_description, DeviceUtils.getAppName(M0(), false)),
                    intervalName != null ? " (" + S0(R.string.settings_synchronization_interval) + ": " + intervalName + ")."
                    : "");
            String breadcrumb = DeviceUtils.getAppName(M0(), false);
            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
        }

        @Override
        public final void T1(GuidedAction action) {
            if (action.a == 103L && M0() != null) {
                M0().finishAfterTransition();
                // On a first run, live TV is started after finishing; if no app handles it, the
                // error is only logged.
                if (M0().getIntent().getBooleanExtra("first_init", false)) {
                    try {
                        A1(DeviceUtils.getLiveTvIntent(null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return;
                    } catch (ActivityNotFoundException e) {
                        Log.e("se.elvinix.tvlibrary.core.ui.SetupActivity", "Could not start live tv", e);
                        return;
                    }
                }
            }
        }

        public final String getPlusSuffix() {
            // The suffix is left out only when every bit of the plus flag is set in syncInternal.
            if ((syncInternal & PurchaseFlags.getPlusFlag()) == PurchaseFlags.getPlusFlag()) {
                return "";
            }
            return android.support.v4.media.a_2.c(" (",
                    T0(R.string.purchase_plus, DeviceUtils.getAppName(M0(), false)), ")");
        }

        @Override
        public final void d1(Bundle savedInstanceState) {
            // syncInternal is read first in d1, so the broadcast below and getPlusSuffix both see
            // it.
            syncInternal = x.getInt("sync_internal", 0);
            super.d1(savedInstanceState);
            Context context = M0();
            FragmentManager fragmentManager = J;
            BackStackTag progressFragment = new BackStackTag();
            FragmentTransactionAction.add(fragmentManager, android.R.id.content, progressFragment, null, 1).g(false);
            // A random tag ties the status observer below to this sync request only.
            String tag = UUID.randomUUID().toString();
            Intent intent = new Intent(context, TaskReceiver.class);
            intent.putExtra("sync_internal", syncInternal);
            intent.putExtra("sync_tag", tag);
            intent.setAction("se.elvinix.intent.TASK_START_EPG_SYNC");
            context.sendBroadcast(intent);
            // Stats are keyed by the SourceSettings object and created only for enabled sources.
            for (SourceSettings settings : allSourceSettings) {
                if (settings.enabledByDefault) {
                    SyncStats stats = new SyncStats();
                    stats.channels = 0;
                    stats.logotypes = 0;
                    stats.programs = 0;
                    stats.movies = 0;
                    stats.series = 0;
                    syncStats.put(settings, stats);
                }
            }
            // The observer is bound to this fragment, so status updates stop when its lifecycle
            // ends.
            TaskStatusManager.getInstance(context).getStatusByTag(tag).observe(this, new SetupObserver(this, fragmentManager, progressFragment));
        }

        public final class SyncStats {
            public int channels;
            public int logotypes;
            public int programs;
            public int movies;
            public int series;
        }
    }
}

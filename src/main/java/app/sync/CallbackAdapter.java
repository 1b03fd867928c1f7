/*
 * Adapts three callback interfaces onto one object whose delegate is cast to a different type in
 * each method, so a caller must pair the delegate with the callback it actually triggers. execute
 * reports progress for every stored sync context. onEvent turns account data into request
 * parameters for a wrapped listener. onChanged uses kind to choose between refreshing the playback
 * screen when its display mode changes and reloading the series screen when the selected id
 * changes.
 */
package app.sync;

import androidx.lifecycle.Observer;

import app.epg.EpgPlaybackFragment;
import app.epg2.EventListener;
import app.xtream.model.AccountInfo;
import app.iptv.model.RequestParams;
import app.model.SyncContext;
import app.registry.XtreamProvider;
import app.scheduler.TaskScheduler.TaskCallback;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;

import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;

import java.util.Objects;

public final class CallbackAdapter implements TaskCallback, Observer, EventListener {
    public final int kind;
    public final Object delegate;

    /**
     * Only the listener is kept, and kind is fixed at 4; onEvent casts the delegate back to
     * EventListener.
     */
    public CallbackAdapter(XtreamProvider xtreamProvider, EventListener eventListener) {
        this.kind = 4;
        this.delegate = eventListener;
    }

    /**
     * In onChanged, kind 1 expects an EpgPlaybackFragment delegate and every other value expects a
     * SeriesFragment.
     */
    public CallbackAdapter(int i, Object obj) {
        this.kind = i;
        this.delegate = obj;
    }

    @Override // app.scheduler.TaskScheduler.TaskCallback
    public Object execute() {
        SyncDependencies syncDependencies = (SyncDependencies) this.delegate;
        // Each context from the repository is reported with attempt 1, in load order; the callback
        // result is always null.
        for (SyncContext syncContext : syncDependencies.repository.loadContexts()) {
            syncDependencies.listener.notifyProgress(syncContext, 1);
        }
        return null;
    }

    @Override // app.epg2.EventListener
    public void onEvent(int i, Object obj) {
        EventListener eventListener = (EventListener) this.delegate;
        AccountInfo accountInfo = (AccountInfo) obj;
        RequestParams requestParams = null;
        // Without account or server info, requestParams stays null and the wrapped listener still
        // receives the same code with a null payload.
        if (accountInfo != null && accountInfo.getServerInfo() != null) {
            String address = accountInfo.getServerInfo().getAddress();
            // Only non-null user fields become entries; for example a trial flag of true is stored
            // as "Is trial" = "True".
            XtreamProvider.StringMap stringMap = new XtreamProvider.StringMap();
            if (accountInfo.getUserInfo() != null) {
                if (accountInfo.getUserInfo().getStatus() != null) {
                    stringMap.put("Status", accountInfo.getUserInfo().getStatus());
                }
                if (accountInfo.getUserInfo().getExpirationDate() != null) {
                    stringMap.put("Expiration date", DeviceUtils.formatDateLong(accountInfo.getUserInfo().getExpirationDate()));
                }
                if (accountInfo.getUserInfo().getIsTrial() != null) {
                    stringMap.put("Is trial", accountInfo.getUserInfo().getIsTrial().booleanValue() ? "True" : "False");
                }
                if (accountInfo.getUserInfo().getActiveConnections() != null) {
                    stringMap.put("Active connections", accountInfo.getUserInfo().getActiveConnections().toString());
                }
                if (accountInfo.getUserInfo().getMaxConnections() != null) {
                    stringMap.put("Max connections", accountInfo.getUserInfo().getMaxConnections().toString());
                }
            }
            requestParams = new RequestParams(null, address, null, stringMap);
        }
        eventListener.onEvent(i, requestParams);
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(Object obj) {
        switch (this.kind) {
            case 1:
                // The Integer cast and getClass fail on a non-Integer or null value; the value is
                // otherwise ignored and the current mode is read from settings2.
                EpgPlaybackFragment epgPlaybackFragment = (EpgPlaybackFragment) this.delegate;
                ((Integer) obj).getClass();
                // Storing the new mode after applying the theme and reset means repeated
                // notifications with an unchanged mode do nothing.
                if (epgPlaybackFragment.displayMode != epgPlaybackFragment.settings2.getDisplayMode()) {
                    TvSettings.applyTheme(epgPlaybackFragment.M0());
                    epgPlaybackFragment.onReset();
                    epgPlaybackFragment.displayMode = epgPlaybackFragment.settings2.getDisplayMode();
                    return;
                }
                return;
            default:
                SeriesFragment seriesFragment = (SeriesFragment) this.delegate;
                Long l = (Long) obj;
                // An equal id, including null followed by null, is ignored; a null id is stored
                // but triggers no reload.
                if (Objects.equals(seriesFragment.selectedId, l)) {
                    return;
                }
                seriesFragment.selectedId = l;
                if (l != null) {
                    // Both adapters are cleared before loading, so entries from the previous
                    // selection do not mix with the new ones.
                    seriesFragment.primaryAdapter.clear();
                    seriesFragment.secondaryAdapter.clear();
                    seriesFragment.loadDetails();
                    seriesFragment.loadItems();
                    seriesFragment.refresh(true);
                    return;
                }
                return;
        }
    }
}

/*
 * Changes the guide's channel order while holding the loader's lock. In refresh mode it clears the
 * cached recordingIds and posts the channel's old and new index to the listeners. Otherwise it
 * compares recordingIds with a freshly queried filtered id list to find the moved channel's new
 * slot, then renumbers all channels in full order. Each changed order goes to its source's channel
 * details and, as one batch, to the content provider. Either way it ends by posting
 * NotifyUpdatedRunnable to the main looper.
 */
package app.epg;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import se.quanotec.sparkle.R;

public final class SortOrderUpdater implements Runnable {
    public final app.catalog.provider.Channel channel;
    public final ProgramGuideManager.ResultCallback listener;
    public final ProgramGuideManager loader;
    public final boolean refreshOnly;

    public SortOrderUpdater(ProgramGuideManager loader, boolean refreshOnly, app.catalog.provider.Channel channel, ProgramGuideManager.ResultCallback listener) {
        this.loader = loader;
        this.refreshOnly = refreshOnly;
        this.channel = channel;
        this.listener = listener;
    }

    @Override
    public final void run() {
        synchronized (this.loader.lock) {
            if (this.refreshOnly) {
                // The old index is read before recordingIds is cleared; the new one comes from
                // getRecordingIds() afterwards.
                int indexOf = this.loader.recordingIds.indexOf(this.channel.id);
                ProgramGuideManager currentLoader = this.loader;
                currentLoader.recordingIds = null;
                new Handler(Looper.getMainLooper()).post(new NotifyChangedRunnable(this, this.channel, indexOf, ((ArrayList) this.loader.getRecordingIds()).indexOf(this.channel.id)));
            } else {
                try {
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                    LinkedHashMap<Long, app.catalog.provider.Channel> channelMap = this.loader.repository.queryChannelMapForSearch();
                    // orderedIds keeps the full map's key order, so indexOf gives a position among
                    // all channels, not just the filtered ones.
                    ArrayList orderedIds = new ArrayList(channelMap.keySet());
                    ProgramGuideManager currentLoader = this.loader;
                    ArrayList<Long> targetIds = currentLoader.repository.queryChannelIds(currentLoader.getSourceId(), this.loader.getSelectedChannelId(), this.loader.getGenreFilter(), this.loader.getSelectedProviderId());
                    ArrayList<Long> currentIds = (ArrayList<Long>) this.loader.recordingIds;
                    long channelId = this.channel.id;
                    // targetId is the id that the queried order puts at the moved channel's index
                    // in recordingIds; e.g. queried A,B,C,D against recordingIds A,D,B,C gives
                    // index 1, so target B. A channel missing from recordingIds gives −1, get
                    // throws, and the catch reports the error.
                    Long targetId = targetIds.get(currentIds.indexOf(this.channel.id));
                    long targetIdValue = targetId;
                    // 1 when the channel's index in recordingIds is past its queried index (moved
                    // later), −1 otherwise; in the example D is at 1 against 3, so −1.
                    int direction = currentIds.indexOf(this.channel.id) > targetIds.indexOf(this.channel.id) ? 1 : -1;
                    HashMap settingsBySource = new HashMap();
                    HashMap sourcesById = new HashMap();
                    HashMap changedSettings = new HashMap();
                    int position = 0;
                    // position numbers every other channel in full order while the moved one takes
                    // orderedIds.indexOf(targetId). With no filter the example gives A 0, D 1, B
                    // 2, C 3; moving B to D's place instead (direction 1) gives A 0, C 1, D 2, B
                    // 3.
                    for (Map.Entry<Long, app.catalog.provider.Channel> entry : channelMap.entrySet()) {
                        // The moved channel's target slot is skipped before or after it, depending on the move direction.
                        if (direction < 0 && entry.getKey().longValue() == targetIdValue) {
                            position++;
                        }
                        // A row is written only when its new order differs from its stored
                        // sortOrder; Integer.equals treats a null sortOrder as different, so such
                        // rows are always written.
                        if (entry.getKey().longValue() != channelId && !Integer.valueOf(position).equals(entry.getValue().sortOrder)
                                || entry.getKey().longValue() == channelId && !Integer.valueOf(orderedIds.indexOf(targetId)).equals(entry.getValue().sortOrder)) {
                            int newOrder = entry.getKey().longValue() == channelId ? orderedIds.indexOf(targetId) : position;
                            // Registries and sources are cached by source id, so each source is
                            // created and read at most once per run.
                            app.iptv.model.ChannelRegistry channelSettings = (app.iptv.model.ChannelRegistry) settingsBySource.get(entry.getValue().sourceId);
                            if (channelSettings == null) {
                                app.epg2.EpgSource source = (app.epg2.EpgSource) sourcesById.get(entry.getValue().sourceId.intValue());
                                if (source == null) {
                                    ProgramGuideManager sourceLoader = this.loader;
                                    source = app.sourcefactory.ChannelKind.createRecord(sourceLoader.activity, sourceLoader.settings, null, entry.getValue().sourceId.intValue());
                                    sourcesById.put(entry.getValue().sourceId.intValue(), source);
                                }
                                channelSettings = source.getChannelDetails();
                                settingsBySource.put(entry.getValue().sourceId, channelSettings);
                            }
                            app.iptv.model.Channel existing = channelSettings.getChannel(entry.getValue().channelId);
                            // A channel missing from the registry is built from an empty builder
                            // plus the new sort order.
                            app.iptv.model.Channel.Builder builder = existing != null ? app.iptv.model.Channel.toBuilder(existing) : new app.iptv.model.Channel.Builder();
                            builder.sortOrder = newOrder;
                            channelSettings.getChannels().put(entry.getValue().channelId, builder.build());
                            changedSettings.put(entry.getValue().sourceId.intValue(), channelSettings);
                            operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(app.db.ChannelContract.CONTENT_URI, entry.getKey().longValue())).withValue("sort_order", Integer.valueOf(newOrder)).build());
                        }
                        if (direction > 0 && entry.getKey().longValue() == targetIdValue) {
                            position++;
                        }
                        if (entry.getKey().longValue() != channelId) {
                            position++;
                        }
                    }
                    // Each source with at least one changed channel saves its details once.
                    Iterator it = changedSettings.entrySet().iterator();
                    while (it.hasNext()) {
                        app.epg2.EpgSource changedSource = (app.epg2.EpgSource) sourcesById.get(((Map.Entry) it.next()).getKey());
                        if (changedSource != null) {
                            changedSource.saveChannelDetails();
                        }
                    }
                    if (operations.size() > 0) {
                        se.elvinix.tvlibrary.core.data.ContentHelper.applyBatchOperations("se.quanotec.sparkle.base", operations,
                                new se.elvinix.tvlibrary.core.data.ContentHelper.BatchSize(1000), this.loader.resolver, null);
                    }
                } catch (Exception e) {
                    Log.e("eh.m1", "Error while changing sort order", e);
                    Context context = this.loader.activity;
                    app.settings2.DeviceUtils.showNotification(context, context.getString(R.string.notification_error), null);
                    // Clearing recordingIds makes the final index come from getRecordingIds() with
                    // no cached list.
                    this.loader.recordingIds = null;
                }
            }
        }
        // Runs after both modes and after a failure, reporting the channel's index (−1 if missing)
        // with refreshOnly as the flag.
        new Handler(Looper.getMainLooper()).post(new NotifyUpdatedRunnable(this, this.channel, ((ArrayList) this.loader.getRecordingIds()).indexOf(this.channel.id), this.listener, this.refreshOnly));
    }
}

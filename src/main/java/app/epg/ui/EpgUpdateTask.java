/*
 * Applies a new channel list to the guide adapter, then restores selection, focus and the
 * no-channels view. The ids and entries are replaced together under the ProgramGuideManager lock
 * before notifyDataSetChanged. The TimedItemPair supplies the EpgController and an optional
 * channel id, which is selected by its index in the host's channel ids.
 */
package app.epg.ui;

import android.os.Handler;
import android.os.Looper;

import app.settings2.DeviceUtils;

import se.quanotec.sparkle.epg.EpgChannelAdapter;
import se.quanotec.sparkle.epg.EpgController;
import se.quanotec.sparkle.epg.TimedItemPair;

import java.util.ArrayList;
import java.util.HashMap;

public final class EpgUpdateTask implements Runnable {
    public final EpgChannelAdapter owner;
    public final ArrayList channels;
    public final HashMap channelMap;
    public final TimedItemPair result;

    public EpgUpdateTask(EpgChannelAdapter epgChannelAdapter, ArrayList arrayList, HashMap map, TimedItemPair timedItemPair) {
        this.owner = epgChannelAdapter;
        this.channels = arrayList;
        this.channelMap = map;
        this.result = timedItemPair;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        EpgChannelAdapter epgChannelAdapter = this.owner;
        ArrayList arrayList = this.channels;
        HashMap map = this.channelMap;
        TimedItemPair timedItemPair = this.result;
        synchronized(epgChannelAdapter.channelData.lock) {
            epgChannelAdapter.channelIds = arrayList;
            epgChannelAdapter.channelEntries = map;
        }
        epgChannelAdapter.notifyDataSetChanged();
        EpgController epgController = timedItemPair.item;
        Long l = timedItemPair.timestamp;
        // Math.max turns a -1 from indexOf into 0. A null id or an id missing from the host list
        // therefore selects the first row.
        int iMax = Math.max(0, l != null ? ((ArrayList) epgController.host.getChannelIds()).indexOf(l) : 0);
        if(DeviceUtils.allowIncompatible) {
            epgController.epg.setSelectedPosition(iMax);
        } else {
            epgController.epg.setSelectedPosition(iMax);
        }
        // With channel preview enabled but no sources or no channel ids, the preview is hidden
        // through a post to the main looper.
        if(epgController.settings.isEpgPreviewChannel() && (epgController.host.getSources().isEmpty() || ((ArrayList) epgController.host.getChannelIds()).isEmpty())) {
            new Handler(Looper.getMainLooper()).post(() -> timedItemPair.item.setPreviewVisible(false));
        }
        // Focus is requested when a channel id was given or the controller is flagged as inflated.
        // The flag is cleared so it applies only once.
        if(l != null || epgController.inflated) {
            epgController.inflated = false;
            epgController.epg.requestFocus();
        }
        if(epgController.noChannels != null) {
            // Shown as VISIBLE (0) when there is no source id and no sources, or when the channel
            // list is empty and either a channel id was given or the guide has focus. Otherwise it
            // is INVISIBLE (4).
            boolean zIsEmpty = (epgController.host.getSourceId() == null && epgController.host.getSources().isEmpty()) || (l != null || epgController.epg.isFocused()) && ((ArrayList) epgController.host.getChannelIds()).isEmpty();
            epgController.noChannels.setNoChannelsVisibility(zIsEmpty ? 0 : 4);
        }
    }
}

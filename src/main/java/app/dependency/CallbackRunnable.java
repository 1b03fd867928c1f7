/*
 * Runs one of four callbacks chosen by kind: attaching a provider to a channel item, running a
 * Callable into a future, posting an EPG update task, or refreshing one list row. Target and
 * argument are cast according to kind.
 */
package app.dependency;

import async.FutureHolder;

import app.epg.EpgDataLoader;
import app.epg.ui.EpgUpdateTask;

import future.FutureCallback;

import inject.Provider;

import se.elvinix.tvlibrary.core.ui.vod.SeriesListCallback;
import se.quanotec.sparkle.epg.EpgChannelAdapter;
import se.quanotec.sparkle.epg.TimedItemPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public CallbackRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
    
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ChannelItem self = (ChannelItem) this.target;
                Provider provider = (Provider) this.argument;

                // A null resolved list means the item is not resolved yet, so the provider waits
                // in pending. Otherwise the provider's value is added at once, while the lock is
                // still held.
                synchronized (self) {
                    if (self.resolved == null) {
                        self.pending.add(provider);
                    } else {
                        self.resolved.add(provider.get());
                    }
                }
                break;
            case 1:
                Callable callable = (Callable) target;
                FutureCallback future = ((FutureHolder) argument).owner;

                try {
                    // A result or any Exception from the callable is passed to the future, so this
                    // branch never throws a checked exception.
                    future.setResult(callable.call());
                } catch (Exception ex) {
                    future.setException(ex);
                }
                break;
            case 2:
                EpgChannelAdapter adapter1 = (EpgChannelAdapter) target;
                TimedItemPair item0 = (TimedItemPair) this.argument;

                EpgDataLoader channelData = adapter1.channelData;
                // The recording ids and the channel cache are copied, so the posted task works on
                // snapshots taken at this moment.
                ArrayList recordingIds = new ArrayList<>(channelData.getRecordingIds());
                HashMap channelCache = new HashMap<>(channelData.channelCache);
                adapter1.imageHandler.post(new EpgUpdateTask(adapter1, recordingIds, channelCache, item0));
                break;
            default:
                SeriesListCallback callback = (SeriesListCallback) target;
                Integer item1 = (Integer) this.argument;

                // Marks a range of exactly one item, at the position given by the argument, as
                // changed.
                callback.adapter.notifyItemRangeChanged(item1, 1);
                break;
        }
    }
}

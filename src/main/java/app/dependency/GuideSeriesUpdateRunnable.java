package app.dependency;


import app.epg.ProgramGuideManager;
import app.epg.ui.EpgUpdateTask;



import se.elvinix.tvlibrary.core.ui.vod.SeriesListCallback;
import se.quanotec.sparkle.epg.EpgChannelAdapter;
import se.quanotec.sparkle.epg.TimedItemPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * The guide image update post (kind 2) and the series list item change (kind 3) of the merged
 * app.dependency.CallbackRunnable (whose other kinds are library code), casting target and argument
 * to the types that kind expects.
 */
public final class GuideSeriesUpdateRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public GuideSeriesUpdateRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
    
    @Override
    public final void run() {
        switch (kind) {
            case 2:
                EpgChannelAdapter adapter1 = (EpgChannelAdapter) target;
                TimedItemPair item0 = (TimedItemPair) this.argument;

                ProgramGuideManager channelData = adapter1.channelData;
                // Copies are passed so EpgUpdateTask, run later on imageHandler, does not read the
                // live collections.
                ArrayList recordingIds = new ArrayList<>(channelData.getRecordingIds());
                HashMap channelCache = new HashMap<>(channelData.channelCache);
                adapter1.imageHandler.post(new EpgUpdateTask(adapter1, recordingIds, channelCache, item0));
                break;
            default:
                SeriesListCallback callback = (SeriesListCallback) target;
                Integer item1 = (Integer) this.argument;

                // The argument is the adapter position; exactly one item is marked changed.
                callback.loadTask.notifyItemRangeChanged(item1, 1);
                break;
        }
    }
}

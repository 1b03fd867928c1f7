package app.tasks;

import android.util.Log;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;

/**
 * Loads the channel groups of a source and hands them to the callback, or null on failure.
 */
public final class ChannelTagsTask implements Runnable {
    public final EpgSource source;
    public final ResultCallback handler;

    public ChannelTagsTask(EpgSource source, ResultCallback handler) {
        this.source = source;
        this.handler = handler;
    }

    @Override
    public final void run() {
        Object tags = null;
        try {
            tags = source.getChannelGroups();
        } catch (Exception e) {
            Log.e("wh.i", "Error while getting channel tags", e);
        }
        handler.onResult(tags);
    }
}

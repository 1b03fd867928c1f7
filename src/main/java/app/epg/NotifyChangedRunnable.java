/*
 * Posted to the main thread by SortOrderUpdater in refresh mode; tells every guide listener of the
 * updater's loader that the channel moved from indexOld to indexNew. Both indices come from
 * indexOf, so either can be −1.
 */
package app.epg;

public final class NotifyChangedRunnable implements Runnable {
    public final app.catalog.provider.Channel channel;
    public final int indexNew;
    public final int indexOld;
    public final SortOrderUpdater updater;

    public NotifyChangedRunnable(SortOrderUpdater updater, app.catalog.provider.Channel channel, int indexOld, int indexNew) {
        this.updater = updater;
        this.channel = channel;
        this.indexOld = indexOld;
        this.indexNew = indexNew;
    }

    @Override
    public final void run() {
        for (ProgramGuideManager.GuideListener listener : (java.util.ArrayList<ProgramGuideManager.GuideListener>) this.updater.loader.listeners) {
            listener.onChannelPositionChanged(this.channel, this.indexOld, this.indexNew);
        }
    }
}

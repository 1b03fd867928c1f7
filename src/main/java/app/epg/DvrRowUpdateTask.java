package app.epg;

/**
 * Kind 0 of the merged class DeferredTask: refreshes the DVR row of the live screen.
 */
public final class DvrRowUpdateTask implements Runnable {
    public final EpgPlaybackFragment target;

    public DvrRowUpdateTask(EpgPlaybackFragment target) {
        this.target = target;
    }

    @Override
    public final void run() {
        target.updateDvrRow();
    }
}

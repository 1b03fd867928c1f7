package app.playback;

public final class TickerTask implements Runnable {
    public final PlaybackTicker ticker;

    public TickerTask(PlaybackTicker ticker) {
        this.ticker = ticker;
    }

    /**
     * Clearing ticker.scheduled stops the loop after at most one more run, since an already posted
     * run still executes.
     */
    @Override // java.lang.Runnable
    public final void run() {
        PlaybackTicker ticker = this.ticker;
        androidx.leanback.media.PlayerAdapter.Callback listener = ticker.getCallback();
        listener.onDurationChanged(ticker);
        listener.onCurrentPositionChanged(ticker);
        listener.onBufferedPositionChanged(ticker);
        // repost every 200 ms while scheduled
        if (this.ticker.scheduled) {
            this.ticker.handler.postDelayed(this, 200L);
        }
    }
}

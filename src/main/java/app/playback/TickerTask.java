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
        PlaybackProgressListener listener = ticker.a;
        listener.updateDuration(ticker);
        listener.updatePosition(ticker);
        listener.updateBufferedProgress(ticker);
        // repost every 200 ms while scheduled
        if (this.ticker.scheduled) {
            this.ticker.handler.postDelayed(this, 200L);
        }
    }
}

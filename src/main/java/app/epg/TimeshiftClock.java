/*
 * Converts the base ticker's wall-clock positions into offsets from the current program's sortKey.
 * It reads currentProgram, playbackControls, currentChannel and settings2 from the EPG playback
 * fragment on every call, and without a current program most values fall back to the base ticker.
 * getCurrentPosition also has side effects. It resets playback when a non-live stream seeks before
 * timeSource's start. It also adds or removes a pending item in the progress row through
 * main-looper posts, and overlayShown records which state was last requested.
 */
package app.epg;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.db.ChannelContract;
import app.playback.PlaybackController;
import app.playback.PlaybackTicker;
import app.ui.ItemListDelegateG;
import app.ui.ItemListDelegateP;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * Playback ticker that reports times relative to the program currently shown in the EPG playback fragment.
 */
public final class TimeshiftClock extends PlaybackTicker {
    /**
     * The fragment's program, controls and channel fields are read on each call and never copied
     * into this object.
     */
    private final EpgPlaybackFragment player2;
    private final PlaybackController timeSource;

    /**
     * controller1 drives the base ticker and controller2 is only a time source; getBufferedPosition
     * tolerates a null controller2.
     */
    public TimeshiftClock(EpgPlaybackFragment player2, PlaybackController controller1, PlaybackController controller2) {
        super(controller1);
        this.player2 = player2;
        this.timeSource = controller2;
    }

    @Override
    public long getBufferedPosition() {
        if (this.player2.currentProgram != null) {
            if (this.timeSource != null)
                this.timeSource.getStartPosition();
            long currentTime = System.currentTimeMillis();

            // Example: sortKey 1000, durationMillis 5000 and now 3000 give 2000 plus timeSource's
            // duration (0 when timeSource is null). At now 6000 the result is 4000.
            if (this.player2.currentProgram.durationMillis > currentTime)
                return ((currentTime - this.player2.currentProgram.sortKey) + (this.timeSource != null ? this.timeSource.getDuration() : 0));
            else
                return this.player2.currentProgram.durationMillis - this.player2.currentProgram.sortKey;
        }

        return super.getBufferedPosition();
    }

    @Override
    public long getCurrentPosition() {
        // When the base ticker returns -1, all the work below is skipped and -1 is returned
        // unchanged.
        long normalizedCurrentTime = super.getCurrentPosition();
        if (normalizedCurrentTime != -1) {
            // The reset happens only when all of these hold: the stream is not live, no seek steps
            // or offset are queued, and the position lies before timeSource's start position.
            if (!isLive() && (this.player2.playbackControls == null || (this.player2.playbackControls.pendingSeekSteps == null && this.player2.playbackControls.pendingSeekOffset == 0)) && normalizedCurrentTime < this.timeSource.getStartPosition()) {
                /* If we skip back before start position we reset to first program */
                this.player2.updateChannelPosition(0, false);
                this.player2.prefetchPrograms();
                this.onPlaybackReset();
            }

            /* Show pending seek overlay if we are falling behind */
            int bufferAllowance = Math.max(this.player2.settings2.getPlayerBuffer(), 5000);
            if (Math.abs(normalizedCurrentTime - System.currentTimeMillis()) > bufferAllowance) {
                if (this.player2.playbackControls != null && !this.player2.playbackControls.overlayShown && this.player2.playbackControls.progressAction != null && this.player2.playbackControls.progressAction.extraRow != null) {
                    ItemList.ItemAdapter extraRow = this.player2.playbackControls.progressAction.extraRow;
                    // The contains check stops the pending item from being posted twice.
                    // overlayShown is set either way, so later ticks skip this block until the
                    // position catches up.
                    if (!extraRow.items.contains(this.player2.playbackControls.pendingItem)) {
                        // The row change is posted to the main looper rather than made directly on
                        // this call.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new ItemListDelegateP(player2.playbackControls, player2.playbackControls.progressAction.extraRow));
                    }
                    this.player2.playbackControls.overlayShown = true;
                }
            } else {
                /* Remove pending overlay again if we catch up */
                if (this.player2.playbackControls != null && this.player2.playbackControls.overlayShown && this.player2.playbackControls.progressAction != null && this.player2.playbackControls.progressAction.extraRow != null) {
                    ItemList.ItemAdapter extraRow = this.player2.playbackControls.progressAction.extraRow;
                    if (extraRow.items.contains(this.player2.playbackControls.pendingItem)) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new ItemListDelegateG(player2.playbackControls, player2.playbackControls.progressAction.extraRow));
                    }
                    this.player2.playbackControls.overlayShown = false;
                }

            }

            // The sortKey is subtracted only after the drift check, because that check compares
            // the absolute time with System.currentTimeMillis.
            if (this.player2.currentProgram != null)
                normalizedCurrentTime = normalizedCurrentTime - this.player2.currentProgram.sortKey;
        }
        return normalizedCurrentTime;
    }

    @Override
    public long getDuration() {
        // Example: sortKey 1000 and durationMillis 5000 give a duration of 4000.
        if (this.player2.currentProgram != null)
            return this.player2.currentProgram.durationMillis - this.player2.currentProgram.sortKey;
        else
            return super.getDuration();
    }

    @Override
    public void onPlaybackReset() {
        if (!isLive()) {
            /* Reset current URI so we can timeshift again */
            if (this.player2.playbackControls == null || (this.player2.playbackControls.pendingSeekSteps == null && this.player2.playbackControls.pendingSeekOffset == 0)) {
                if (this.player2.currentChannel != null) {
                    Uri uri = ContentUris.withAppendedId(ChannelContract.CONTENT_URI, this.player2.currentChannel.id);
                    this.player2.loadProgramUri(uri);
                }
            }
        }
        super.onPlaybackReset();
    }

    @Override
    public long getTimeSinceStart() {
        long normalizedCurrentTime = super.getTimeSinceStart();
        if (normalizedCurrentTime == -1)
            return normalizedCurrentTime;
        else
            return Math.max(0, this.player2.currentProgram != null ? normalizedCurrentTime - this.player2.currentProgram.sortKey : normalizedCurrentTime);
    }

    @Override
    public long getSeekOffset() {
        if (this.player2.currentProgram != null)
            return Math.max(0, (System.currentTimeMillis() - this.player2.currentProgram.sortKey));
        else
            return -1;
    }

    @Override
    public long getTimeSinceSeek() {
        long normalizedCurrentTime = super.getTimeSinceSeek();
        if (normalizedCurrentTime == -1)
            return normalizedCurrentTime;
        else
            return Math.max(0, this.player2.currentProgram != null ? normalizedCurrentTime - this.player2.currentProgram.sortKey : normalizedCurrentTime);
    }

    @Override
    public void stopPlayback(int playbackState) {
        super.stopPlayback(playbackState);
        // Runs after the base ticker has stopped; passing null removes every pending callback and
        // message on detailsHandler.
        this.player2.detailsHandler.removeCallbacksAndMessages(null);
    }
}

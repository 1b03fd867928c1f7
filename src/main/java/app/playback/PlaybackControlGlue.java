/*
 * Leanback glue that ties a PlaybackTicker adapter to a controls row and turns clicks and media
 * keys into player commands. The constructor registers a PlaybackProgressListener on the player.
 * Actions come in through onActionClicked or onKey and go to handleAction. Play/pause changes
 * player state and then calls updateControls, which reads back the real state and refreshes the
 * position, the overlay auto-hide, and the toggle icon. The skip actions cast this glue to
 * PlaybackFragment.PlaybackControls and seek to program boundaries, so they only work in that
 * subclass.
 */
package app.playback;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.app.PlaybackSupportFragmentGlueHost;

import app.ui.PlaybackFragment;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.elvinix.tvlibrary.core.ui.view.PlaybackControlsPresenter;

public class PlaybackControlGlue<T extends androidx.leanback.media.PlayerAdapter> extends androidx.leanback.media.PlaybackGlue implements androidx.leanback.widget.OnActionClickedListener, View.OnKeyListener {

    /**
     * Always a PlaybackTicker, because the constructor takes one; updateControls depends on that
     * when it casts back to reach the ticker's handler.
     */
    public final androidx.leanback.media.PlayerAdapter player;
    public PlaybackSupportFragmentGlueHost fragmentHelper;

    public Object playbackController;

    public int selectedIndex = 0;
    public int previousIndex = 0;

    public boolean seekable = false;

    /**
     * Local mirror of the play state, overwritten from player.isPlaying() on every updateControls
     * call.
     */
    public boolean playing = false;

    public androidx.leanback.widget.PlaybackControlsRow.PlayPauseAction toggleAction;

    public ProgressAction controls;

    public String title;
    public CharSequence label;

    public boolean active;

    public PlaybackControlGlue(Context context, PlaybackTicker player) {
        super(context);
        this.player = player;
        player.setCallback(new PlaybackProgressListener(this));
    }

    /**
     * The glue's player callbacks, for the player adapter in this package.
     */
    public final java.util.List<PlayerCallback> playerCallbacks() {
        return getPlayerCallbacks();
    }

    /**
     * Does nothing when the item is not in the adapter, because indexOf returns -1.
     */
    public static void scrollToItemOf(ItemList.ItemAdapter adapter, Object item) {
        int position = adapter.items.indexOf(item);
        if (position >= 0) {
            adapter.scrollToPosition(position);
        }
    }

    @Override
    public final void play() {
        player.play();
    }

    @Override
    public void onActionClicked(androidx.leanback.widget.Action action) {
        handleAction(action, null);
    }

    /**
     * A null event means a click and acts as a plain toggle. With a key event, PAUSE only pauses
     * and PLAY only plays. For example, KEYCODE_MEDIA_PAUSE while already paused matches neither
     * branch, so only updateControls runs.
     */
    public final void handleAction(androidx.leanback.widget.Action action, KeyEvent event) {
        if (action instanceof androidx.leanback.widget.PlaybackControlsRow.PlayPauseAction) {
            boolean canPlay = event == null || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY;
            if ((event == null || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) && playing) {
                playing = false;
                player.pause();
            }
            else {
                if (canPlay && !playing) {
                    playing = true;
                    play();
                }
            }
            // Re-reads the player, so the playing flag is corrected if the pause or play call did
            // not take effect.
            updateControls();
        } else if (action instanceof androidx.leanback.widget.PlaybackControlsRow.SkipNextAction) {
            PlaybackFragment.PlaybackControls playbackControls = (PlaybackFragment.PlaybackControls) this;
            playbackControls.player.next();
            PlaybackFragment fragment = playbackControls.fragment;
            fragment.mediaPlayer.getCurrentPosition();
            // Seeks only when the fragment knows where the current program ends; a null result
            // leaves the position after next() unchanged.
            Long nextPosition = fragment.getProgramEnd();
            if (nextPosition != null) {
                playbackControls.seekTo(nextPosition);
            }
        } else if (action instanceof androidx.leanback.widget.PlaybackControlsRow.SkipPreviousAction) {
            PlaybackFragment.PlaybackControls playbackControls = (PlaybackFragment.PlaybackControls) this;
            playbackControls.player.previous();
            PlaybackFragment fragment = playbackControls.fragment;
            // The previous program's start is looked up from the player's current clock, and the
            // seek is skipped when none is found.
            Long previousPosition = fragment.getPreviousProgramStart(fragment.player.getCurrentClock());
            if (previousPosition != null) {
                playbackControls.seekTo(previousPosition);
            }
        }
    }

    /**
     * Progress row model whose setters call the listener only when the value actually changes, so
     * repeated identical updates cause no redraw.
     */
    public static final class ProgressAction extends androidx.leanback.widget.Row {

        /**
         * Has empty defaults, so subclasses override only the callbacks they need.
         */
        public static class Listener {
            public void onProgressUpdated(ProgressAction progressAction) {
            }

            public void onDurationUpdated(ProgressAction progressAction) {
            }
        }

        public boolean enabled;

        public String name;

        public Listener listener;

        public long position;

        public long startTime;

        public long endTime;

        public long duration;

        public long bufferedPosition;

        public long maxPosition;

        public CharSequence description;

        public ItemList.ItemAdapter mainRow;
        public ItemList.ItemAdapter extraRow;

        /**
         * A buffered-position change also goes through onProgressUpdated; listeners have no
         * separate callback for it.
         */
        public final void setBufferedPosition(final long position) {
            if (this.bufferedPosition != position) {
                this.bufferedPosition = position;
                Listener listener = this.listener;
                if (listener != null) {
                    listener.onProgressUpdated(this);
                }
            }
        }

        public final void setPosition(final long position) {
            if (this.position != position) {
                this.position = position;
                Listener listener = this.listener;
                if (listener != null) {
                    listener.onProgressUpdated(this);
                }
            }
        }

    }

    public final void updateControls() {
        boolean isPlaying = this.player.isPlaying();
        playing = isPlaying;
        if (controls != null) {
            // While stopped, the shown position is held, or set to -1 when player.isPrepared() is false.
            // While playing, pending ticks are dropped before tickRunnable is posted, so repeated
            // calls keep a single tick loop.
            if (!isPlaying) {
                controls.setPosition(player.isPrepared() ? player.getCurrentPosition() : -1L);
            } else {
                ((PlaybackTicker)player).handler.removeCallbacksAndMessages(null);
                ((PlaybackTicker)player).handler.post(((PlaybackTicker)player).tickRunnable);
            }
            // The controls overlay hides itself only while playing, so it stays visible when
            // paused.
            androidx.leanback.media.PlaybackGlueHost t = getHost();
            if (t != null) {
                t.setControlsOverlayAutoHideEnabled(playing);
            }
            androidx.leanback.widget.PlaybackControlsRow.MultiAction action = toggleAction;
            if (action != null) {
                // Index 1 is used while playing and 0 while paused. The row scrolls to the toggle
                // only when the index changes, so unchanged states do not move focus.
                int playPauseActionIndex = playing ? 1 : 0;
                if (action.getIndex() != playPauseActionIndex) {
                    action.setIndex(playPauseActionIndex);
                    scrollToItemOf(this.controls.mainRow, toggleAction);
                }
            }
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Returning false lets the host handle back and escape itself.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            return false;
        }

        androidx.leanback.widget.Action action = null;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            // D-pad keys are not consumed, so focus can still move between controls.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return false;
            default:
                // The main row is searched before the extra row, and the first action that
                // responds to the key wins. Every item must be an Action, or the cast throws.
                for (int i = 0; i < this.controls.mainRow.items.size(); i++) {
                    androidx.leanback.widget.Action candidate = (androidx.leanback.widget.Action)this.controls.mainRow.items.get(i);
                    if (candidate.respondsToKeyCode(keyCode)) {
                        action = candidate;
                        break;
                    }
                }
                if (action == null) {
                    for (int i = 0; i < this.controls.extraRow.items.size(); i++) {
                        androidx.leanback.widget.Action candidate = (androidx.leanback.widget.Action)this.controls.extraRow.items.get(i);
                        if (candidate.respondsToKeyCode(keyCode)) {
                            action = candidate;
                            break;
                        }
                    }
                }
        }

        if (action != null) {
            // Only key-down runs the action, but true is returned for both key-down and key-up, so
            // the key-up for the same key is consumed too.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                handleAction(action, event);
            }
            return true;
        }

        return false;
    }

}

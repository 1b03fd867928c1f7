package app.playback;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.app.m_2$a;

import app.ui.EnumSetProvider;
import app.ui.PlaybackFragment;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.elvinix.tvlibrary.core.ui.view.PlaybackControlsPresenter;

/**
 * Glue between the player and the playback controls. It maps keys and actions to play, pause and
 * skip, and keeps the play/pause action and the progress in step with the player.
 */
public class PlaybackControlGlue<T extends d1.e_2> extends d1.c_2 implements androidx.leanback.widget.n0_2, View.OnKeyListener {

    public final d1.e_2 player;
    public m_2$a fragmentHelper;

    public EnumSetProvider playbackController;

    public int selectedIndex = 0;
    public int previousIndex = 0;

    public boolean seekable = false;

    public boolean playing = false;

    public androidx.leanback.widget.w0_2.e_2 toggleAction;

    public ProgressAction controls;

    public String title;
    public CharSequence label;

    public boolean active;

    /**
     * The player must be a PlaybackTicker here, which is what lets later code cast player to
     * PlaybackTicker.
     */
    public PlaybackControlGlue(Context context, PlaybackTicker player) {
        super(context);
        this.player = player;
        // Hooks the player's progress listener to this glue.
        player.progressListener = new PlaybackProgressListener(this);
    }

    /**
     * Does nothing when the item is not in the adapter, because indexOf then returns -1.
     */
    public static void scrollToItemOf(ItemList.ItemAdapter adapter, Object item) {
        int position = adapter.items.indexOf(item);
        if (position >= 0) {
            adapter.scrollToPosition(position);
        }
    }

    @Override
    public final void a() {
        player.g();
    }

    /**
     * The event is null for a click and holds the key event for a key press.
     */
    public final void handleAction(androidx.leanback.widget.a_2 action, KeyEvent event) {
        if (action instanceof androidx.leanback.widget.w0_2.e_2) {
            // A click or PLAY_PAUSE toggles. PAUSE only pauses and PLAY only starts, so each does
            // nothing when already in the state it asks for.
            boolean canPlay = event == null || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY;
            if ((event == null || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) && playing) {
                playing = false;
                ((PlaybackTicker) player).pause(1);
            }
            else {
                if (canPlay && !playing) {
                    playing = true;
                    a();
                }
            }
            // Re-reads the state from the player, so playing ends up matching the player rather
            // than the flag set above.
            updateControls();
        } else if (action instanceof androidx.leanback.widget.w0_2.g_2) {
            // The skip branches require this glue to be a PlaybackFragment.PlaybackControls.
            PlaybackFragment.PlaybackControls playbackControls = (PlaybackFragment.PlaybackControls) this;
            playbackControls.player.f();
            PlaybackFragment fragment = playbackControls.fragment;
            fragment.mediaPlayer.q0();
            Long nextPosition = fragment.getNextPosition();
            // A null position means there is no target, so no seek happens.
            if (nextPosition != null) {
                playbackControls.seekTo(nextPosition);
            }
        } else if (action instanceof androidx.leanback.widget.w0_2.h_2) {
            PlaybackFragment.PlaybackControls playbackControls = (PlaybackFragment.PlaybackControls) this;
            playbackControls.player.h();
            PlaybackFragment fragment = playbackControls.fragment;
            Long previousPosition = fragment.getPreviousPosition(fragment.mediaPlayer.q0());
            if (previousPosition != null) {
                playbackControls.seekTo(previousPosition);
            }
        }
    }

    public static final class ProgressAction extends androidx.leanback.widget.d1_2 {

        public static class Listener {}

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

        public final void setBufferedPosition(final long position) {
            // The listener is notified only on change. A negative position clears the catchup
            // buffer with null. For example, a position of 30000 in a 60000 duration gives about
            // 1073741823.
            if (this.bufferedPosition != position) {
                this.bufferedPosition = position;
                Listener listener = this.listener;
                if (listener != null) {
                    PlaybackControlsPresenter.PlaybackViewHolder holder = ((PlaybackControlsPresenter.PlaybackViewHolder.ProgressListener) listener).holder;
                    // Scaled to the full int range relative to the holder's duration
                    Integer catchupBuffer = position >= 0L ? Integer.valueOf((int) ((double) position / holder.duration * 2.147483647E9)) : null;
                    holder.seekBar.setCatchupBuffer(catchupBuffer);
                }
            }
        }

        public final void setPosition(final long position) {
            // Only a changed value reaches the view holder.
            if (this.position != position) {
                this.position = position;
                Listener listener = this.listener;
                if (listener != null) {
                    PlaybackControlsPresenter.PlaybackViewHolder.updatePosition(((PlaybackControlsPresenter.PlaybackViewHolder.ProgressListener) listener).holder, position);
                }
            }
        }

    }

    /**
     * Syncs playing with the player. While controls is null, that sync is all it does.
     */
    public final void updateControls() {
        boolean isPlaying = this.player.d();
        playing = isPlaying;
        if (controls != null) {
            // While stopped, the shown position is held, or set to -1 when player.e() is false.
            // While playing, pending ticks are dropped before tickRunnable is posted, so repeated
            // calls keep a single tick loop.
            if (!isPlaying) {
                controls.setPosition(player.e() ? player.b() : -1L);
            } else {
                ((PlaybackTicker)player).handler.removeCallbacksAndMessages(null);
                ((PlaybackTicker)player).handler.post(((PlaybackTicker)player).tickRunnable);
            }
            d1.d_2 t = this.t;
            if (t != null) {
                ((androidx.leanback.app.m_2) t).b.J1(playing);
            }
            androidx.leanback.widget.w0_2.c_2 action = toggleAction;
            if (action != null) {
                // Index 1 while playing, 0 otherwise. The action is switched and scrolled into
                // view only when it differs.
                int playPauseActionIndex = playing ? 1 : 0;
                if (action.f != playPauseActionIndex) {
                    action.c(playPauseActionIndex);
                    scrollToItemOf(this.controls.mainRow, toggleAction);
                }
            }
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Back and Escape stay unhandled so the host can act on them.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            return false;
        }

        androidx.leanback.widget.a_2 action = null;

        switch (keyCode) {
            // D-pad keys stay unhandled so focus can move between the controls.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return false;
            default:
                // The main row is searched before the extra row, and the first action listing the
                // key wins.
                for (int i = 0; i < this.controls.mainRow.items.size(); i++) {
                    androidx.leanback.widget.a_2 candidate = (androidx.leanback.widget.a_2)this.controls.mainRow.items.get(i);
                    if (candidate.e.contains(keyCode)) {
                        action = candidate;
                        break;
                    }
                }
                if (action == null) {
                    for (int i = 0; i < this.controls.extraRow.items.size(); i++) {
                        androidx.leanback.widget.a_2 candidate = (androidx.leanback.widget.a_2)this.controls.extraRow.items.get(i);
                        if (candidate.e.contains(keyCode)) {
                            action = candidate;
                            break;
                        }
                    }
                }
        }

        if (action != null) {
            // Only ACTION_DOWN runs the action, but the matching ACTION_UP is also consumed.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                handleAction(action, event);
            }
            return true;
        }

        return false;
    }

}

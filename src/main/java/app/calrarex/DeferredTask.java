package app.calrarex;

import se.elvinix.tvlibrary.core.ui.vod.CategoryDeleteClickListener;

/**
 * Runs one deferred action chosen by kind. The payload's type must match its kind, or the cast in
 * run() throws ClassCastException.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object payload;

    /**
     * Kind 3 wraps a listener, so the listener passed here must also be an a_2, or this cast
     * fails.
     */
    public DeferredTask(events.EventSource.Listener task) {
        this.kind = 3;
        this.payload = (androidx.media3.exoplayer.a_2) task;
    }

    public DeferredTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((CategoryDeleteClickListener) this.payload).editFragment.requireActivity().finish();
                return;
            case 1:
                dispatch.DispatchGate.Entry holder = (dispatch.DispatchGate.Entry) this.payload;
                if (holder.outer.open) {
                    ((androidx.media3.exoplayer.c_2.b_2) holder.target).outer.T(3, false);
                }
                return;
            case 2:
                ((androidx.media3.exoplayer.video.f_2) this.payload).o--;
                return;
            case 3:
                ((events.EventSource.Listener) (androidx.media3.exoplayer.a_2) this.payload).onEvent();
                return;
            default:
                // Any kind other than 0 to 3 lands here. d0 goes back to 0 only once it has
                // reached 300000, and only after n.b() has run.
                androidx.media3.exoplayer.audio.g_2 audio = (androidx.media3.exoplayer.audio.g_2) this.payload;
                if (audio.d0 >= 300000) {
                    audio.n.b();
                    audio.d0 = 0;
                }
        }
    }
}

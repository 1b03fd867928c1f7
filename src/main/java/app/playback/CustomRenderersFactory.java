package app.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Only f adds a renderer, while c, d and e leave out untouched, so the player gets a single
 * RecorderVideoRenderer and no audio renderer.
 */
public final class CustomRenderersFactory extends androidx.media3.exoplayer.DefaultRenderersFactory {
    public final PlayerCacheController owner;

    public CustomRenderersFactory(PlayerCacheController owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public final void c(Context context, int extensionRendererMode, androidx.media3.exoplayer.audio.AudioSink audioSink, Handler eventHandler, androidx.media3.exoplayer.ExoPlayer.b_2 audioRendererEventListener, ArrayList out) {
        // Build no need audio
    }

    @Override
    public final void d(androidx.media3.exoplayer.ExoPlayer.b_2 output, Looper outputLooper, ArrayList out) {}

    @Override
    public final void e(Context context, androidx.media3.exoplayer.ExoPlayer.b_2 output, Looper outputLooper, int extensionRendererMode, ArrayList out) {}

    @Override
    public final void f(Context context, int extensionRendererMode, Handler eventHandler, androidx.media3.exoplayer.ExoPlayer.b_2 eventListener, ArrayList out) {
        out.add(new RecorderVideoRenderer(this, eventHandler, eventListener));
    }
}

/*
 * Gives the player a renderer set made of just one RecorderVideoRenderer. The audio, metadata and
 * text builders add nothing to the output list. The video builder adds that one renderer, built
 * from this factory and the player's event handler and listener.
 */
package app.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class CustomRenderersFactory extends androidx.media3.exoplayer.DefaultRenderersFactory {
    public final PlayerCacheController owner;

    public CustomRenderersFactory(PlayerCacheController owner, Context context) {
        super(context);
        this.owner = owner;
    }

    /**
     * The empty body leaves out unchanged, so this factory creates no audio renderer and audio
     * tracks have nothing to play them.
     */
    @Override
    public final void buildAudioRenderers(Context context, int extensionRendererMode, androidx.media3.exoplayer.mediacodec.MediaCodecSelector selector, boolean fallback, androidx.media3.exoplayer.audio.AudioSink audioSink, Handler eventHandler, androidx.media3.exoplayer.audio.AudioRendererEventListener audioRendererEventListener, ArrayList out) {
        // Build no need audio
    }

    @Override
    public final void buildMetadataRenderers(Context context, androidx.media3.exoplayer.metadata.MetadataOutput output, Looper outputLooper, int extensionRendererMode, ArrayList out) {}

    @Override
    public final void buildTextRenderers(Context context, androidx.media3.exoplayer.text.TextOutput output, Looper outputLooper, int extensionRendererMode, ArrayList out) {}

    @Override
    public final void buildVideoRenderers(Context context, int extensionRendererMode, androidx.media3.exoplayer.mediacodec.MediaCodecSelector selector, boolean fallback, Handler eventHandler, androidx.media3.exoplayer.video.VideoRendererEventListener eventListener, long joining, ArrayList out) {
        // Passing this factory gives the renderer a path to owner through the public field, and no
        // default video renderer from the superclass is added beside it.
        out.add(new RecorderVideoRenderer(this, eventHandler, eventListener));
    }
}

package app.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.exoplayer.audio.AudioSink;

import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;

import java.util.ArrayList;

public class RecorderRenderersFactory extends androidx.media3.exoplayer.DefaultRenderersFactory {
    public final TvSettings audioDevices;
    public final FpsEstimator ownerProvider;

    public RecorderRenderersFactory(Context context, FpsEstimator ownerProvider) {
        super(context);
        this.audioDevices = new TvSettings(context);
        this.ownerProvider = ownerProvider;
    }

    // not supported on this class; always throws
    public long getStartPosition() {
        throw null;
    }

    /**
     * RecorderAudioRenderer is always added first. For a non-zero extensionMode the FFmpeg
     * renderer is loaded by reflection: a missing class is ignored, and any other failure is
     * rethrown.
     */
    @Override // androidx.media3.exoplayer.DefaultRenderersFactory
    public final void buildAudioRenderers(Context context, int extensionMode, androidx.media3.exoplayer.mediacodec.MediaCodecSelector selector, boolean fallback, androidx.media3.exoplayer.audio.AudioSink audioSink, Handler handler, androidx.media3.exoplayer.audio.AudioRendererEventListener eventListener, ArrayList<androidx.media3.exoplayer.Renderer> renderers) {
        renderers.add(new RecorderAudioRenderer(this, context, handler, eventListener, audioSink));
        if (extensionMode != 0) {
            int size = renderers.size();
            // Mode 2 inserts ahead of the last renderer, other modes append. With only
            // RecorderAudioRenderer in the list, mode 2 inserts at index 0 and mode 1 at index 1.
            if (extensionMode == 2) {
                size--;
            }
            try {
                renderers.add(size, (androidx.media3.exoplayer.Renderer) Class.forName("androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer").getConstructor(Handler.class, androidx.media3.exoplayer.audio.AudioRendererEventListener.class, AudioSink.class).newInstance(handler, eventListener, audioSink));
                Log.i("th.g1", "Loaded FfmpegAudioRenderer.");
            } catch (ClassNotFoundException e) {
                // extension not available
            } catch (Exception e) {
                throw new RuntimeException("Error instantiating FFmpeg extension", e);
            }
        }
    }

    @Override // androidx.media3.exoplayer.DefaultRenderersFactory
    public final void buildTextRenderers(Context context, androidx.media3.exoplayer.text.TextOutput eventListener, Looper looper, int extensionMode, ArrayList<androidx.media3.exoplayer.Renderer> renderers) {
        // Must run after super.e, so the list already holds what super.e added before
        // ChannelKind.last picks the renderer to change.
        super.buildTextRenderers(context, eventListener, looper, extensionMode, renderers);
        ((androidx.media3.exoplayer.text.TextRenderer) ChannelKind.last(renderers)).experimentalSetLegacyDecodingEnabled(true);
    }

    @Override // androidx.media3.exoplayer.DefaultRenderersFactory
    public final void buildVideoRenderers(Context context, int extensionMode, androidx.media3.exoplayer.mediacodec.MediaCodecSelector selector, boolean fallback, Handler handler, androidx.media3.exoplayer.video.VideoRendererEventListener eventListener, long joining, ArrayList<androidx.media3.exoplayer.Renderer> renderers) {
        // The video renderer is added in every extensionMode; non-zero modes add nothing further.
        renderers.add(new AmlogicAwareVideoRenderer(this, context, handler, eventListener));
        if (extensionMode == 0) {
            return;
        }
        renderers.size();
    }
}

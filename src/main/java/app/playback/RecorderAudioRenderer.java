package app.playback;

import android.content.Context;
import android.os.Handler;

import app.crash.CrashlyticsSupport;

public final class RecorderAudioRenderer extends androidx.media3.exoplayer.audio.MediaCodecAudioRenderer {
    public final RecorderRenderersFactory factory;

    public RecorderAudioRenderer(RecorderRenderersFactory factory, Context context, Handler handler, androidx.media3.exoplayer.audio.AudioRendererEventListener eventListener, androidx.media3.exoplayer.audio.AudioSink audioSink) {
        super(context, androidx.media3.exoplayer.mediacodec.MediaCodecSelector.DEFAULT, handler, eventListener, audioSink);
        this.factory = factory;
    }

    /**
     * An unset "use_audio_passthrough" counts as true. True defers to the superclass and logs
     * through CrashlyticsSupport on every call. False always returns false.
     */
    @Override // androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
    public final boolean shouldUseBypass(androidx.media3.common.Format format) {
        boolean usePassthrough = this.factory.audioDevices.preferences.getBoolean("use_audio_passthrough", true);
        if (usePassthrough) {
            CrashlyticsSupport.logException("Allow passthrough", null);
            return super.shouldUseBypass(format);
        }
        return false;
    }
}

package app.playback;

import android.content.Context;
import android.os.Handler;

import app.diagnostics.CrashlyticsSupport;

public final class RecorderAudioRenderer extends androidx.media3.exoplayer.audio.i_2 {
    public final RecorderRenderersFactory factory;

    public RecorderAudioRenderer(RecorderRenderersFactory factory, Context context, Handler handler, androidx.media3.exoplayer.c_2.b_2 eventListener, androidx.media3.exoplayer.audio.g_2 audioSink) {
        super(context, new androidx.media3.exoplayer.mediacodec.b_2(context), handler, eventListener, audioSink);
        this.factory = factory;
    }

    /**
     * An unset "use_audio_passthrough" counts as true. True defers to the superclass and logs
     * through CrashlyticsSupport on every call. False always returns false.
     */
    @Override // androidx.media3.exoplayer.audio.i_2
    public final boolean Q0(n1.m_2 format) {
        boolean usePassthrough = this.factory.audioDevices.preferences.getBoolean("use_audio_passthrough", true);
        if (usePassthrough) {
            CrashlyticsSupport.logException("Allow passthrough", null);
            return super.Q0(format);
        }
        return false;
    }
}

package app.playback;

import android.os.Handler;

import androidx.media3.decoder.DecoderInputBuffer;

import app.media.MediaUtils;

public final class RecorderVideoRenderer extends androidx.media3.exoplayer.video.a_2 {
    public final CustomRenderersFactory host;

    public RecorderVideoRenderer(CustomRenderersFactory host, Handler handler, androidx.media3.exoplayer.c_2.b_2 eventListener) {
        super(5000L, handler, eventListener, 50);
        this.host = host;
    }

    @Override
    public final u1.e_2 X(n1.m_2 format) {
        return new RecorderVideoDecoder(this, new DecoderInputBuffer[10], new u1.h_2[10]);
    }

    @Override
    public final int e(n1.m_2 format) {
        String mimeType = format.p;
        // Formats that pass either n1.s_2 check get the fixed 148; every other format gets
        // combineFlags(0, 0, 0, 0).
        if (n1.s_2.o(mimeType) || n1.s_2.k(mimeType)) {
            return 148;
        }
        return MediaUtils.combineFlags(0, 0, 0, 0);
    }

    @Override
    public final void f0(u1.h_2 outputBuffer) {
        outputBuffer.m();
    }

    /**
     * Stores the mode on host.audioDevices. RecorderVideoDecoder.k copies that value into every
     * output buffer it returns.
     */
    @Override
    public final void g0(int outputMode) {
        this.host.audioDevices.outputMode = outputMode;
    }

    @Override
    public final String getName() {
        return "RecorderRenderer";
    }
}

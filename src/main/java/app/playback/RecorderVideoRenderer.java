package app.playback;

import android.os.Handler;

import androidx.media3.decoder.DecoderInputBuffer;

import app.media.MediaUtils;

public final class RecorderVideoRenderer extends androidx.media3.exoplayer.video.DecoderVideoRenderer {
    public final CustomRenderersFactory host;

    public RecorderVideoRenderer(CustomRenderersFactory host, Handler handler, androidx.media3.exoplayer.ExoPlayer.b_2 eventListener) {
        super(5000L, handler, eventListener, 50);
        this.host = host;
    }

    @Override
    public final androidx.media3.decoder.Decoder X(androidx.media3.common.Format format) {
        return new RecorderVideoDecoder(this, new DecoderInputBuffer[10], new androidx.media3.decoder.VideoDecoderOutputBuffer[10]);
    }

    @Override
    public final int e(androidx.media3.common.Format format) {
        String mimeType = format.p;
        // Formats that pass either androidx.media3.common.MimeTypes check get the fixed 148; every other format gets
        // combineFlags(0, 0, 0, 0).
        if (androidx.media3.common.MimeTypes.o(mimeType) || androidx.media3.common.MimeTypes.k(mimeType)) {
            return 148;
        }
        return MediaUtils.combineFlags(0, 0, 0, 0);
    }

    @Override
    public final void f0(androidx.media3.decoder.VideoDecoderOutputBuffer outputBuffer) {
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

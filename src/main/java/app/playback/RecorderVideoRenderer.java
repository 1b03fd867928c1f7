package app.playback;

import android.os.Handler;

import androidx.media3.decoder.DecoderInputBuffer;


public final class RecorderVideoRenderer extends androidx.media3.exoplayer.video.DecoderVideoRenderer {
    public final CustomRenderersFactory host;
    public int outputMode;

    public RecorderVideoRenderer(CustomRenderersFactory host, Handler handler, androidx.media3.exoplayer.video.VideoRendererEventListener eventListener) {
        super(5000L, handler, eventListener, 50);
        this.host = host;
    }

    @Override
    public final androidx.media3.decoder.Decoder createDecoder(androidx.media3.common.Format format, androidx.media3.decoder.CryptoConfig config) {
        return new RecorderVideoDecoder(this, new DecoderInputBuffer[10], new androidx.media3.decoder.VideoDecoderOutputBuffer[10]);
    }

    @Override
    public final int supportsFormat(androidx.media3.common.Format format) {
        String mimeType = format.sampleMimeType;
        // Formats that pass either androidx.media3.common.MimeTypes check get the fixed 148; every other format gets
        // combineFlags(0, 0, 0, 0).
        if (androidx.media3.common.MimeTypes.isVideo(mimeType) || androidx.media3.common.MimeTypes.isAudio(mimeType)) {
            return 148;
        }
        return androidx.media3.exoplayer.RendererCapabilities.create(0);
    }

    @Override
    public final void renderOutputBufferToSurface(androidx.media3.decoder.VideoDecoderOutputBuffer outputBuffer, android.view.Surface surface) {
        outputBuffer.release();
    }

    /**
     * Stores the mode in outputMode. RecorderVideoDecoder.k copies that value into every
     * output buffer it returns.
     */
    @Override
    public final void setDecoderOutputMode(int outputMode) {
        this.outputMode = outputMode;
    }

    @Override
    public final String getName() {
        return "RecorderRenderer";
    }
}

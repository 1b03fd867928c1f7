package app.playback;

import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;

import app.epg.ViewListener;

/**
 * Pool sizes come from RecorderVideoRenderer: ten input and ten output buffers.
 */
public final class RecorderVideoDecoder extends androidx.media3.decoder.SimpleDecoder {
    public final RecorderVideoRenderer renderer;

    public RecorderVideoDecoder(RecorderVideoRenderer renderer, DecoderInputBuffer[] inputBuffers, androidx.media3.decoder.VideoDecoderOutputBuffer[] outputBuffers) {
        super(inputBuffers, outputBuffers);
        this.renderer = renderer;
    }

    @Override // androidx.media3.decoder.SimpleDecoder
    public final DecoderInputBuffer createInputBuffer() {
        return new DecoderInputBuffer(2, 0);
    }

    @Override // androidx.media3.decoder.SimpleDecoder
    public final androidx.media3.decoder.VideoDecoderOutputBuffer createOutputBuffer() {
        return new androidx.media3.decoder.VideoDecoderOutputBuffer(this::releaseOutputBuffer);
    }

    @Override // androidx.media3.decoder.SimpleDecoder
    public final DecoderException createUnexpectedDecodeException(Throwable th) {
        return new DecoderException("Unexpected decode error", th);
    }

    /**
     * Does no decoding. It copies inputBuffer.x into the output's t and the host's current
     * outputMode into w, and returns no error.
     */
    @Override // androidx.media3.decoder.SimpleDecoder
    public final DecoderException decode(DecoderInputBuffer inputBuffer, androidx.media3.decoder.DecoderOutputBuffer output, boolean reset) {
        androidx.media3.decoder.VideoDecoderOutputBuffer outputBuffer = (androidx.media3.decoder.VideoDecoderOutputBuffer) output;
        outputBuffer.timeUs = inputBuffer.timeUs;
        outputBuffer.mode = this.renderer.outputMode;
        return null;
    }

    @Override
    public final String getName() {
        return "RecorderVideoDecoder";
    }
}

package app.playback;

import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;

import app.epg.ViewListener;

/**
 * Pool sizes come from RecorderVideoRenderer: ten input and ten output buffers.
 */
public final class RecorderVideoDecoder extends u1.g_2 {
    public final RecorderVideoRenderer renderer;

    public RecorderVideoDecoder(RecorderVideoRenderer renderer, DecoderInputBuffer[] inputBuffers, u1.h_2[] outputBuffers) {
        super(inputBuffers, outputBuffers);
        this.renderer = renderer;
    }

    @Override // u1.g_2
    public final DecoderInputBuffer h() {
        return new DecoderInputBuffer(2, 0);
    }

    @Override // u1.g_2
    public final u1.f_2 i() {
        return new u1.h_2(new ViewListener(3, this));
    }

    @Override // u1.g_2
    public final DecoderException j(Throwable th) {
        return new DecoderException("Unexpected decode error", th);
    }

    /**
     * Does no decoding. It copies inputBuffer.x into the output's t and the host's current
     * outputMode into w, and returns no error.
     */
    @Override // u1.g_2
    public final DecoderException k(DecoderInputBuffer inputBuffer, u1.f_2 output, boolean reset) {
        u1.h_2 outputBuffer = (u1.h_2) output;
        outputBuffer.t = inputBuffer.x;
        outputBuffer.w = this.renderer.host.audioDevices.outputMode;
        return null;
    }

    @Override
    public final String getName() {
        return "RecorderVideoDecoder";
    }
}

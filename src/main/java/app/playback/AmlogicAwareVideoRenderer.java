/*
 * Wraps Media3's video renderer with adjustments driven by the host RecorderRenderersFactory. Each
 * output buffer's presentation time is shifted by the host's start position before the base class
 * sees it. Codec size limits are raised for one named decoder when the "use_amlogic_fix"
 * preference is on. The decoder list is narrowed to software decoders when the host's decoder mode
 * is 1. Each processed output buffer feeds timestamps into the host's FpsEstimator until it
 * produces a single estimate for the LivePlayer.
 */
package app.playback;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import app.crash.CrashlyticsSupport;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class AmlogicAwareVideoRenderer extends androidx.media3.exoplayer.video.MediaCodecVideoRenderer {

    /**
     * Supplies the start offset, the preferences and decoder mode behind audioDevices, and the
     * FpsEstimator; it is read on every call, so changes take effect on the next buffer or codec
     * setup.
     */
    public final RecorderRenderersFactory host;

    public AmlogicAwareVideoRenderer(
            final RecorderRenderersFactory host,
            Context context,
            Handler handler,
            androidx.media3.exoplayer.video.VideoRendererEventListener videoRendererEventListener) {
        super(createBuilder(context, handler, videoRendererEventListener));
        this.host = host;
    }

    /**
     * Allows up to 5000 ms for joining an ongoing playback, and reports dropped frames to the
     * listener only after 50 have accumulated.
     */
    private static androidx.media3.exoplayer.video.MediaCodecVideoRenderer.Builder createBuilder(
            Context context,
            Handler handler,
            androidx.media3.exoplayer.video.VideoRendererEventListener videoRendererEventListener) {
        androidx.media3.exoplayer.video.MediaCodecVideoRenderer.Builder builder = new androidx.media3.exoplayer.video.MediaCodecVideoRenderer.Builder(context);
        builder.setAllowedJoiningTimeMs(5000L);
        builder.setEventHandler(handler);
        builder.setEventListener(videoRendererEventListener);
        builder.setMaxDroppedFramesToNotify(50);
        return builder;
    }

    @Override
    public final boolean processOutputBuffer(
            long positionUs,
            long elapsedRealtimeUs,
            androidx.media3.exoplayer.mediacodec.MediaCodecAdapter codec,
            ByteBuffer byteBuffer,
            int bufferIndex,
            int bufferFlags,
            int sampleCount,
            long bufferPresentationTimeUs,
            boolean isDecodeOnlyBuffer,
            boolean isLastBuffer,
            androidx.media3.common.Format format
    ) throws androidx.media3.exoplayer.ExoPlaybackException {

        // The host offset is added as-is to a microsecond timestamp, so it must be in
        // microseconds: an offset of 2,000,000 and a buffer at 500,000 give the base class
        // 2,500,000.
        return super.processOutputBuffer(
                positionUs,
                elapsedRealtimeUs,
                codec,
                byteBuffer,
                bufferIndex,
                bufferFlags,
                sampleCount,
                host.getStartPosition() + bufferPresentationTimeUs,
                isDecodeOnlyBuffer,
                isLastBuffer,
                format
        );
    }

    @Override
    public final androidx.media3.exoplayer.video.MediaCodecVideoRenderer.CodecMaxValues getCodecMaxValues(
            androidx.media3.exoplayer.mediacodec.MediaCodecInfo mediaCodecInfo,
            androidx.media3.common.Format format,
            androidx.media3.common.Format[] streamFormats) {
        androidx.media3.exoplayer.video.MediaCodecVideoRenderer.CodecMaxValues maxValues = super.getCodecMaxValues(
                mediaCodecInfo,
                format,
                streamFormats);

        int maxWidth = maxValues.width;
        int maxHeight = maxValues.height;
        int maxInputSize = maxValues.inputSize;

        // All three conditions must hold: the preference is on, the decoder name matches exactly,
        // and at least one dimension is below its floor. For example, 1280x720 becomes 1920x1089,
        // while 3840x2160 is left alone.
        if (
                host.audioDevices.preferences.getBoolean("use_amlogic_fix", false) &&
                        "OMX.amlogic.avc.decoder.awesome".equals(mediaCodecInfo.name) &&
                        (
                                maxWidth < 1920 || maxHeight < 1089
                        )) {
            // Reports a non-fatal event with a null cause each time the adjustment is applied.
            CrashlyticsSupport.logException("Using AMLogic fix", null);
            // Math.max only raises a dimension, so a width already at 1920 or above keeps its
            // value even when the height is raised.
            maxWidth = Math.max(maxWidth, 1920);
            maxHeight = Math.max(maxHeight, 1089);
        }

        // Rebuilds the limits from the possibly raised width and height, and keeps the base input
        // size unchanged.
        return new androidx.media3.exoplayer.video.MediaCodecVideoRenderer.CodecMaxValues(maxWidth, maxHeight, maxInputSize);
    }

    @Override
    public final ArrayList getDecoderInfos(
            androidx.media3.exoplayer.mediacodec.MediaCodecSelector mediaCodecSelector,
            androidx.media3.common.Format format,
            boolean requiresSecureDecoder) throws MediaCodecUtil.DecoderQueryException {
        // Copies the base result, so the filtering below builds its own list and leaves the
        // returned list alone.
        ArrayList<androidx.media3.exoplayer.mediacodec.MediaCodecInfo> decoderInfos = new ArrayList<>(super.getDecoderInfos(mediaCodecSelector, format, requiresSecureDecoder));
        // Mode 1 keeps only decoders that are not hardware accelerated, in their original order.
        if (host.audioDevices.getDecoderMode() == 1) {
            ArrayList<androidx.media3.exoplayer.mediacodec.MediaCodecInfo> softwareDecoderInfos = new ArrayList<>();
            for (androidx.media3.exoplayer.mediacodec.MediaCodecInfo decoderInfo : decoderInfos) {
                if (!decoderInfo.hardwareAccelerated) {
                    softwareDecoderInfos.add(decoderInfo);
                }
            }
            // If no software decoder exists, the full list is returned instead of an empty one, so
            // playback can still find a decoder.
            if (!softwareDecoderInfos.isEmpty()) {
                decoderInfos = softwareDecoderInfos;
            }
        }
        return decoderInfos;
    }

    @Override
    public final void onProcessedOutputBuffer(long presentationTimeUs) {
        super.onProcessedOutputBuffer(presentationTimeUs);
        FpsEstimator ownerProvider = host.ownerProvider;
        if (ownerProvider != null && ownerProvider.ready) {
            ArrayList<Long> timestamps = ownerProvider.timestamps;
            LivePlayer listener = ownerProvider.listener;
            if (ownerProvider.ready) {
                try {
                    if (ownerProvider.lastTimestamp == null) {
                        ownerProvider.lastTimestamp = presentationTimeUs;
                        return;
                    }

                    long elapsed = presentationTimeUs - ownerProvider.lastTimestamp;
                    if (elapsed > ownerProvider.MIN_GAP_US + ownerProvider.ONE_SECOND_US) {
                        if (listener != null) {
                            listener.setPlaybackSpeed(ownerProvider.estimateFps());
                        }
                        ownerProvider.ready = false;
                    } else {
                        if (presentationTimeUs - ownerProvider.lastTimestamp > ownerProvider.MIN_GAP_US) {
                            if (!timestamps.contains(presentationTimeUs)) {
                                timestamps.add(presentationTimeUs);
                            }
                        }
                    }
                } catch (Exception e) {
                    // On any failure, the listener receives null instead of an estimate, and
                    // collection stops in the same way as after a successful estimate.
                    Log.e("th.i", "Unknown error while gathering meta data", e);
                    if (listener != null) {
                        listener.setPlaybackSpeed(null);
                    }
                    ownerProvider.ready = false;
                }
            }
        }
    }
}

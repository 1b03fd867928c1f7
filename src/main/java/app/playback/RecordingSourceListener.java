package app.playback;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.FileTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

/**
 * Keeps owner.streams filled with one buffer per loadEvent.uri key, choosing the buffer class from
 * loadData.a and mode. Every read and write of the map holds the owner.streams monitor, so each
 * check-then-put sequence below runs as one step.
 */
public final class RecordingSourceListener implements androidx.media3.exoplayer.source.MediaSourceEventListener {
    public final PlayerCacheController owner;
    public final Integer mode;
    public final PlayerCacheController.ProgressListener callback;

    public RecordingSourceListener(PlayerCacheController controller, Integer mode, PlayerCacheController.ProgressListener callback) {
        this.owner = controller;
        this.mode = mode;
        this.callback = callback;
    }

    /**
     * Handles loadData.a 4 by ending the callback early for content it cannot record. Handles
     * loadData.a 1 by dropping a DecryptingStream entry; entries of other types under that key
     * stay.
     */
    @Override // androidx.media3.exoplayer.source.MediaSourceEventListener
    public final void onLoadCompleted(int i, androidx.media3.exoplayer.source.MediaSource.MediaPeriodId mediaPeriodId, androidx.media3.exoplayer.source.LoadEventInfo loadEvent, androidx.media3.exoplayer.source.MediaLoadData loadData) {
        synchronized (this.owner.streams) {
            // An existing ManifestBuffer or CaptureBuffer ends the callback at once. Only a
            // PlaylistBuffer has its content type checked.
            if (loadData.dataType == 4) {
                if (this.owner.streams.containsKey(loadEvent.uri)) {
                    if (this.owner.streams.get(loadEvent.uri) instanceof PlayerCacheController.ManifestBuffer) {
                        this.callback.onComplete();
                    } else if (this.owner.streams.get(loadEvent.uri) instanceof PlayerCacheController.CaptureBuffer) {
                        this.callback.onComplete();
                    } else if (this.owner.streams.get(loadEvent.uri) instanceof PlayerCacheController.PlaylistBuffer) {
                        androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist mediaPlaylist = ((PlayerCacheController.PlaylistBuffer) this.owner.streams.get(loadEvent.uri)).hlsMedia;
                        // Only the first entry of mediaPlaylist.r is inspected. A null playlist,
                        // an empty list, a null entry or an empty s skips the type check and falls
                        // through to the scan below.
                        if (mediaPlaylist != null && !mediaPlaylist.segments.isEmpty() && mediaPlaylist.segments.get(0) != null
                                && !TextUtils.isEmpty(mediaPlaylist.segments.get(0).url)) {
                            Uri uri = Uri.parse(mediaPlaylist.segments.get(0).url);
                            if (uri != null && !TextUtils.isEmpty(uri.getLastPathSegment())) {
                                int contentType = FileTypes.inferFileTypeFromUri(uri);
                                // segments of a non-progressive content type cannot be recorded
                                for (Integer type : PlayerCacheController.formatTypes) {
                                    if (contentType == type.intValue()) {
                                        int chunkSize = PlayerCacheController.chunkSize;
                                        Log.w("th.k0", "Video not of type progressive - Not supported!");
                                        this.callback.onComplete();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                // This scans every entry, not just loadEvent.uri. Any PlaylistBuffer whose
                // hlsMaster.g is non-empty ends the callback and returns.
                for (OutputStream outputStream : this.owner.streams.values()) {
                    if ((outputStream instanceof PlayerCacheController.PlaylistBuffer) && ((PlayerCacheController.PlaylistBuffer) outputStream).hlsMaster != null && !((PlayerCacheController.PlaylistBuffer) outputStream).hlsMaster.audios.isEmpty()) {
                        int chunkSize = PlayerCacheController.chunkSize;
                        Log.w("th.k0", "Video and audio is separate - Not supported!");
                        this.callback.onComplete();
                        return;
                    }
                }
            } else if (loadData.dataType == 1 && (this.owner.streams.get(loadEvent.uri) instanceof PlayerCacheController.DecryptingStream)) {
                // close writes the segment's last block, which the cipher holds back until then
                try {
                    this.owner.streams.get(loadEvent.uri).close();
                } catch (IOException e) {
                    Log.e("th.k0", "Error while finishing decrypted segment", e);
                }
                this.owner.streams.remove(loadEvent.uri);
            }
        }
    }

    @Override // androidx.media3.exoplayer.source.MediaSourceEventListener
    public final void onUpstreamDiscarded(int i, androidx.media3.exoplayer.source.MediaSource.MediaPeriodId mediaPeriodId, androidx.media3.exoplayer.source.MediaLoadData loadData) {
    }

    @Override // androidx.media3.exoplayer.source.MediaSourceEventListener
    public final void onDownstreamFormatChanged(int i, androidx.media3.exoplayer.source.MediaSource.MediaPeriodId mediaPeriodId, androidx.media3.exoplayer.source.MediaLoadData loadData) {
    }

    @Override // androidx.media3.exoplayer.source.MediaSourceEventListener
    public final void onLoadError(int i, androidx.media3.exoplayer.source.MediaSource.MediaPeriodId mediaPeriodId, androidx.media3.exoplayer.source.LoadEventInfo loadEvent, androidx.media3.exoplayer.source.MediaLoadData loadData, IOException error, boolean canceled) {
    }

    /**
     * Creates or reuses the buffer for loadEvent.uri. An absent key gets a new buffer. A plain
     * ByteArrayOutputStream is replaced by the typed buffer after its pending bytes are copied.
     * Any other existing entry is reset in place.
     */
    @Override // androidx.media3.exoplayer.source.MediaSourceEventListener
    public final void onLoadStarted(int i, androidx.media3.exoplayer.source.MediaSource.MediaPeriodId mediaPeriodId, androidx.media3.exoplayer.source.LoadEventInfo loadEvent, androidx.media3.exoplayer.source.MediaLoadData loadData, int value) {
        synchronized (this.owner.streams) {
            if (loadData.dataType == 4) {
                // mode picks the buffer class: 0 ManifestBuffer, 1 CaptureBuffer, 2
                // PlaylistBuffer. Any other value, null included, only logs; Objects.equals keeps
                // a null mode from throwing.
                if (Objects.equals(this.mode, 0)) {
                    if (!this.owner.streams.containsKey(loadEvent.uri)) {
                        this.owner.streams.put(loadEvent.uri, new PlayerCacheController.ManifestBuffer(loadEvent.uri));
                    } else if (this.owner.streams.get(loadEvent.uri) instanceof ByteArrayOutputStream) {
                        PlayerCacheController.ManifestBuffer manifestBuffer = new PlayerCacheController.ManifestBuffer(loadEvent.uri);
                        ByteArrayOutputStream pending = (ByteArrayOutputStream) this.owner.streams.get(loadEvent.uri);
                        // An empty pending buffer is not copied. A failed copy is only logged, and
                        // the new buffer still replaces the old entry, so those bytes are lost.
                        if (pending.size() > 0) {
                            try {
                                manifestBuffer.write(pending.toByteArray());
                            } catch (IOException e) {
                                int chunkSize = PlayerCacheController.chunkSize;
                                Log.e("th.k0", "Error while transferring byte to manifest cache", e);
                            }
                        }
                        this.owner.streams.put(loadEvent.uri, manifestBuffer);
                    } else {
                        ((PlayerCacheController.ManifestBuffer) this.owner.streams.get(loadEvent.uri)).reset();
                    }
                } else if (Objects.equals(this.mode, 1)) {
                    if (!this.owner.streams.containsKey(loadEvent.uri)) {
                        this.owner.streams.put(loadEvent.uri, new PlayerCacheController.CaptureBuffer());
                    } else if (this.owner.streams.get(loadEvent.uri) instanceof ByteArrayOutputStream) {
                        PlayerCacheController.CaptureBuffer captureBuffer = new PlayerCacheController.CaptureBuffer();
                        ByteArrayOutputStream pending = (ByteArrayOutputStream) this.owner.streams.get(loadEvent.uri);
                        if (pending.size() > 0) {
                            try {
                                captureBuffer.write(pending.toByteArray());
                            } catch (IOException e) {
                                int chunkSize = PlayerCacheController.chunkSize;
                                Log.e("th.k0", "Error while transferring byte to manifest cache", e);
                            }
                        }
                        this.owner.streams.put(loadEvent.uri, captureBuffer);
                    } else {
                        ((PlayerCacheController.CaptureBuffer) this.owner.streams.get(loadEvent.uri)).reset();
                    }
                } else if (Objects.equals(this.mode, 2)) {
                    if (!this.owner.streams.containsKey(loadEvent.uri)) {
                        this.owner.streams.put(loadEvent.uri, new PlayerCacheController.PlaylistBuffer(loadEvent.uri));
                    } else if (this.owner.streams.get(loadEvent.uri) instanceof ByteArrayOutputStream) {
                        PlayerCacheController.PlaylistBuffer playlistBuffer = new PlayerCacheController.PlaylistBuffer(loadEvent.uri);
                        ByteArrayOutputStream pending = (ByteArrayOutputStream) this.owner.streams.get(loadEvent.uri);
                        if (pending.size() > 0) {
                            try {
                                playlistBuffer.write(pending.toByteArray());
                            } catch (IOException e) {
                                int chunkSize = PlayerCacheController.chunkSize;
                                Log.e("th.k0", "Error while transferring byte to manifest cache", e);
                            }
                        }
                        this.owner.streams.put(loadEvent.uri, playlistBuffer);
                    } else {
                        ((PlayerCacheController.PlaylistBuffer) this.owner.streams.get(loadEvent.uri)).reset();
                    }
                } else {
                    int chunkSize = PlayerCacheController.chunkSize;
                    Log.w("th.k0", "Cannot add unknown manifest");
                }
            } else if (loadData.dataType == 3) {
                if (!this.owner.streams.containsKey(loadEvent.uri)) {
                    this.owner.streams.put(loadEvent.uri, new PlayerCacheController.SegmentBuffer());
                } else if (this.owner.streams.get(loadEvent.uri) instanceof ByteArrayOutputStream) {
                    PlayerCacheController.SegmentBuffer segmentBuffer = new PlayerCacheController.SegmentBuffer();
                    ByteArrayOutputStream pending = (ByteArrayOutputStream) this.owner.streams.get(loadEvent.uri);
                    if (pending.size() > 0) {
                        try {
                            segmentBuffer.write(pending.toByteArray());
                        } catch (IOException e) {
                            int chunkSize = PlayerCacheController.chunkSize;
                            Log.e("th.k0", "Error while transfering byte to drm cache", e);
                        }
                    }
                    this.owner.streams.put(loadEvent.uri, segmentBuffer);
                } else {
                    ((PlayerCacheController.SegmentBuffer) this.owner.streams.get(loadEvent.uri)).reset();
                }
            } else if (loadData.dataType == 1) {
                // Only a live stream reports format flags, and only once: drmPrepared stays true
                // afterwards. A non-live load only discards a pending plain buffer for the key.
                PlayerCacheController controller = this.owner;
                if (controller.liveStream) {
                    if (!controller.drmPrepared) {
                        PlayerCacheController.ProgressListener progressListener = this.callback;
                        androidx.media3.common.Format format = loadData.trackFormat;
                        // flags starts from chunkSize, and a null format reports it unchanged.
                        // Example from 0: empty codecs gives 16. Audio check fails, video passes
                        // gives 18. Audio passes, video fails gives 20. Both fail gives 22.
                        int flags = PlayerCacheController.chunkSize;
                        // flag bits: 16 when a format is present, 2 when audio is not AAC, 4 when video is not AVC
                        if (format != null) {
                            String codecs = format.codecs;
                            int formatFlags = flags | 16;
                            if (!TextUtils.isEmpty(codecs)) {
                                if (!"audio/mp4a-latm".equals(androidx.media3.common.MimeTypes.getAudioMediaMimeType(codecs))) {
                                    flags |= 18;
                                } else {
                                    flags = formatFlags;
                                }
                                if (!"video/avc".equals(androidx.media3.common.MimeTypes.getVideoMediaMimeType(codecs))) {
                                    flags |= 4;
                                }
                            } else {
                                flags = formatFlags;
                            }
                        }
                        progressListener.onProgress(flags);
                        this.owner.drmPrepared = true;
                    }
                    // A key that already holds a non-plain stream is left as it is, with no reset.
                    if (!this.owner.streams.containsKey(loadEvent.uri)) {
                        PlayerCacheController cacheController = this.owner;
                        cacheController.streams.put(loadEvent.uri, PlayerCacheController.buildRequest(cacheController, loadEvent.uri));
                    } else if (this.owner.streams.get(loadEvent.uri) instanceof ByteArrayOutputStream) {
                        PlayerCacheController.DecryptingStream cacheStream = PlayerCacheController.buildRequest(this.owner, loadEvent.uri);
                        ByteArrayOutputStream pending = (ByteArrayOutputStream) this.owner.streams.get(loadEvent.uri);
                        if (pending.size() > 0) {
                            // The pending bytes are copied on a separate thread, so that write
                            // does not run under the map monitor. The new stream is mapped at
                            // once, before that copy is known to finish.
                            new Thread(new CacheWriter(cacheStream, pending)).start();
                        }
                        this.owner.streams.put(loadEvent.uri, cacheStream);
                    }
                } else if (controller.streams.get(loadEvent.uri) instanceof ByteArrayOutputStream) {
                    this.owner.streams.remove(loadEvent.uri);
                }
            }
        }
    }

    @Override // androidx.media3.exoplayer.source.MediaSourceEventListener
    public final void onLoadCanceled(int i, androidx.media3.exoplayer.source.MediaSource.MediaPeriodId mediaPeriodId, androidx.media3.exoplayer.source.LoadEventInfo loadEvent, androidx.media3.exoplayer.source.MediaLoadData loadData) {
    }
}

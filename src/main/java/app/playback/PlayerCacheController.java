/*
 * Builds one ExoPlayer with a relaxed track selector and load control, and prepares it for a URI
 * by choosing a DASH, SmoothStreaming, HLS, RTSP or progressive media source. All but RTSP load
 * through a data source factory that shares the streams table with RecordingDataSource. That class
 * copies downloaded bytes per URI into the buffer classes defined here. buildRequest then scans
 * the parsed HLS playlists and buffered keys to make a DecryptingStream, which AES-CBC-decrypts a
 * segment into the output stream set by the latest prepareSource. release stops the player and
 * empties the table.
 */
package app.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;

import app.epg.DispatchListener;
import app.epg2.EpgSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PlayerCacheController {

    // Default values for playing streams
    public static final int chunkSize;
    public static final List<Integer> formatTypes;

    static {
        final Pattern pattern = LivePlayer.keyPairPattern;
        // The same value is passed as flags to both extractor factories and sent through
        // onProgress when a live source is prepared.
        chunkSize = 257;
        formatTypes = Arrays.asList(new Integer[]{6, 8, 14, 16});
    }

    public final Context context;
    /**
     * Track selector built in the constructor and handed to the player.
     */
    public final androidx.media3.exoplayer.trackselection.DefaultTrackSelector cache;
    /**
     * Replaced by each prepareSource and loaded into the player by stopPlayback.
     */
    public androidx.media3.exoplayer.source.MediaSource mediaSource;
    public androidx.media3.exoplayer.ExoPlayer player;
    /**
     * Read by DecryptingStream at each write, so after a later prepareSource even older
     * DecryptingStream instances write to the new stream.
     */
    public OutputStream output;
    /**
     * Reset by prepareSource and set once the live-stream progress report is sent, so it is sent
     * at most once per prepared source.
     */
    public boolean drmPrepared;
    /**
     * true for RTSP and progressive sources, false for DASH, SmoothStreaming and HLS.
     */
    public boolean liveStream;
    public int errorCount = 0;
    public int retryCount;
    /**
     * Makes release run only once; prepareSource clears it so the controller can be prepared and
     * released again.
     */
    public boolean closed;
    public boolean ready;

    // Temporary fragment storage
    public final Hashtable<Uri, OutputStream> streams = new Hashtable<>();

    /**
     * Handler() binds to the constructing thread's Looper, so the controller must be built on a
     * thread that has one.
     */
    public final Handler handler = new Handler();

    public PlayerCacheController(final Context context, final PlayerListener listener) {

        this.context = context;

        // Track selector parameters
        final androidx.media3.exoplayer.trackselection.DefaultTrackSelector.Parameters.Builder parametersBuilder = new androidx.media3.exoplayer.trackselection.DefaultTrackSelector.Parameters.Builder();
        // With these exceed flags a track is still selected when none fully fits the constraints
        // or device, and non-seamless adaptation allows switching between formats that need a
        // decoder reset.
        parametersBuilder.setExceedVideoConstraintsIfNecessary(true);
        parametersBuilder.setAllowVideoNonSeamlessAdaptiveness(true);
        parametersBuilder.setExceedAudioConstraintsIfNecessary(true);
        parametersBuilder.setAllowAudioNonSeamlessAdaptiveness(true);
        parametersBuilder.setConstrainAudioChannelCountToDeviceCapabilities(true);
        parametersBuilder.setExceedRendererCapabilitiesIfNecessary(true);
        parametersBuilder.setTunnelingEnabled(false);
        parametersBuilder.setAllowMultipleAdaptiveSelections(true);
        final androidx.media3.exoplayer.trackselection.DefaultTrackSelector.Parameters parameters = parametersBuilder.build();

        cache = new androidx.media3.exoplayer.trackselection.DefaultTrackSelector(context, new androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection.Factory());
        cache.setParameters(parameters);

        // Create load control
        // The durations handed to the load control: 50000 ms minimum and maximum buffer, 0 ms
        // before first playback and 500 ms after a rebuffer.
        final androidx.media3.exoplayer.DefaultLoadControl.Builder loadControlBuilder = new androidx.media3.exoplayer.DefaultLoadControl.Builder();
        loadControlBuilder.setBufferDurationsMs(50000, 50000, 0, 500);
        // -1 lets the load control derive its byte target from the selected tracks; with time not
        // prioritised, loading stops at that byte target even before 50000 ms are buffered.
        loadControlBuilder.setTargetBufferBytes(-1);
        loadControlBuilder.setPrioritizeTimeOverSizeThresholds(false);
        final androidx.media3.exoplayer.DefaultLoadControl loadControl = loadControlBuilder.build();

        // Create channel streaming player
        final ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(context,
                new CustomRenderersFactory(this, context));
        playerBuilder.setTrackSelector(cache);
        playerBuilder.setLoadControl(loadControl);

        // The player is created once here and reused by every prepareSource.
        player = playerBuilder.build();
        player.addListener(new PlayerEventListener(this, listener));
    }

    /**
     * Makes a DecryptingStream for uri. It scans the shared table for a parsed HLS media playlist
     * whose segment URL occurs in uri and copies that segment's IV text and the bytes of its
     * buffered key into the stream. When nothing matches, the key stays null and the stream passes
     * data through unchanged.
     */
    public static DecryptingStream buildRequest(final PlayerCacheController controller, final Uri uri) {
        final DecryptingStream stream = controller.new DecryptingStream(uri);

        // The inner break only ends the current playlist, so if a segment in a later playlist also
        // matches, it overwrites the IV and key set earlier.
        for (Object value : controller.streams.values()) {
            if (value instanceof ManifestBuffer) {
                final androidx.media3.exoplayer.dash.manifest.DashManifest manifest = ((ManifestBuffer) value).manifest;
                if (manifest != null) {
                    for (int index = 0; index < manifest.getPeriodCount(); index++) {
                        manifest.getPeriod(index);
                    }
                }
                continue;
            }
            if (value instanceof PlaylistBuffer) {
                final androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist hlsMedia = ((PlaylistBuffer) value).hlsMedia;
                if (hlsMedia != null) {
                    final Iterator iterator = hlsMedia.segments.iterator();
                    while (iterator.hasNext()) {
                        final androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist.SegmentBase segment =
                                (androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist.Segment) iterator.next();

                        // Find the segment of the requested URI
                        if (uri.toString().contains(segment.url)) {
                            stream.contentType = segment.encryptionIV;

                            // Look up the buffered key of the segment
                            if (segment.fullSegmentEncryptionKeyUri != null) {
                                for (Uri keyUri : controller.streams.keySet()) {
                                    // The key entry must also be a SegmentBuffer whose URI
                                    // contains the segment's key URI; the first such entry wins.
                                    if (keyUri.toString().contains(segment.fullSegmentEncryptionKeyUri)
                                            && controller.streams.get(keyUri) instanceof SegmentBuffer) {
                                        final SegmentBuffer keyBuffer = (SegmentBuffer) controller.streams.get(keyUri);
                                        final byte[] keyBytes;
                                        // Locks the same monitor as SegmentBuffer.write, so the
                                        // copy does not interleave with key bytes still arriving
                                        // from RecordingDataSource.read.
                                        synchronized (keyBuffer) {
                                            keyBytes = keyBuffer.buffer.toByteArray();
                                        }
                                        stream.key = keyBytes;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        return stream;
    }

    /**
     * Builds a media source for uri and loads it into the player. Any stream type returned by
     * dvrSource wins only when inputType is null. The media item uses
     * dvrSource.resolveRedirect(uri). The source's events go to a RecordingSourceListener, and
     * playback starts as soon as the player is ready.
     */
    public final void prepareSource(final Uri uri, final androidx.media3.exoplayer.drm.DrmSessionManager drmSessionManager,
                                    final EpgSource dvrSource, final OutputStream output,
                                    final Integer inputType, final ProgressListener progressListener,
                                    final androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy httpFactory) {

        // Assign current output stream
        this.output = output;
        // Resetting these lets a released controller be reused and lets the live progress report
        // fire again for the new source.
        closed = false;
        drmPrepared = false;
        ready = false;

        // Prepare HTTP data source factory
        final CaptureDataSourceFactory recordingDataSourceFactory = new CaptureDataSourceFactory(this, uri, dvrSource);

        // Detect stream type if none is given
        final Integer streamType;
        // Without an explicit type the source is asked; any answer other than 0 to 3, including
        // null, falls through to the progressive factory.
        if (inputType == null) {
            if (Objects.equals(dvrSource.getStreamType(uri), 0)) {
                streamType = 0;
            } else if (Objects.equals(dvrSource.getStreamType(uri), 1)) {
                streamType = 1;
            } else if (Objects.equals(dvrSource.getStreamType(uri), 2)) {
                streamType = 2;
            } else if (Objects.equals(dvrSource.getStreamType(uri), 3)) {
                streamType = 3;
            } else {
                streamType = null;
            }
        } else {
            streamType = inputType;
        }

        // Select media source factory by stream type
        androidx.media3.exoplayer.source.MediaSource.Factory mediaSourceFactory;

        // 0 is DASH, 1 SmoothStreaming, 2 HLS and 3 RTSP; every type except RTSP loads through
        // recordingDataSourceFactory and so feeds the streams table.
        if (Objects.equals(streamType, 0)) {
            mediaSourceFactory = new DashMediaSource.Factory(recordingDataSourceFactory);
            liveStream = false;
        } else if (Objects.equals(streamType, 1)) {
            mediaSourceFactory = new SsMediaSource.Factory(recordingDataSourceFactory);
            liveStream = false;
        } else if (Objects.equals(streamType, 2)) {
            final HlsMediaSource.Factory factory = new HlsMediaSource.Factory(recordingDataSourceFactory);
            mediaSourceFactory = factory;
            // With chunkless preparation off, HLS preparation loads media chunks instead of
            // relying only on playlist attributes; the extractor's second argument exposes CEA-608
            // captions even when the playlist does not declare them.
            factory.setAllowChunklessPreparation(false);
            factory.setExtractorFactory(new androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory(chunkSize, true));
            liveStream = false;
        } else if (Objects.equals(streamType, 3)) {
            final RtspMediaSource.Factory factory = new RtspMediaSource.Factory();
            mediaSourceFactory = factory;
            // RTSP is forced over TCP and uses the factory's own transport rather than the
            // recording data source.
            factory.setForceUseRtpTcp(true);
            liveStream = true;
        } else {

            // Progressive media source
            final SubtitleExtractorFactory extractorFactory = new SubtitleExtractorFactory();
            extractorFactory.setFlags(chunkSize);
            extractorFactory.setSearchBytes(10000);
            mediaSourceFactory = new androidx.media3.exoplayer.source.ProgressiveMediaSource.Factory(recordingDataSourceFactory,
                    extractorFactory);
            liveStream = true;
        }

        // Add load error handler
        if (httpFactory != null) {
            // Applied only when given; otherwise the factory keeps its default load error policy.
            mediaSourceFactory.setLoadErrorHandlingPolicy(httpFactory);
        }

        // Apply DRM session manager
        mediaSourceFactory = mediaSourceFactory.setDrmSessionManagerProvider(new DispatchListener(3, drmSessionManager));

        // Prepare media item
        final androidx.media3.common.MediaItem.Builder itemBuilder = new androidx.media3.common.MediaItem.Builder().setMediaId("");
        final List streamKeys = Collections.EMPTY_LIST;
        // The resolved URI is what the player loads; the original uri is used only for type
        // detection and by the data source factory.
        final Uri playbackUri = dvrSource.resolveRedirect(uri);
        final Uri localConfiguration;
        if (playbackUri != null) {
            localConfiguration = playbackUri;
        } else {
            localConfiguration = null;
        }

        // Create media source
        mediaSource = mediaSourceFactory.createMediaSource(itemBuilder.setUri(localConfiguration).setStreamKeys(streamKeys).build());

        // Report live streams once
        if (liveStream && !drmPrepared) {
            // Only sources flagged live reach this report.
            progressListener.onProgress(chunkSize);
            drmPrepared = true;
        }

        // Listen to media source events
        mediaSource.addEventListener(new Handler(), new RecordingSourceListener(this, streamType, progressListener));

        // Reset player
        if (player != null) {
            // stopPlayback passes the new media source to the player before playback is started.
            stopPlayback();
            // Set after the source is prepared, so playback starts by itself once the player is
            // ready.
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Loads the current mediaSource with the position reset to the default and prepares the
     * player; it does nothing until prepareSource has set a source.
     */
    public final void stopPlayback() {

        // Set media source
        if (player != null && mediaSource != null) {
            player.setMediaSource(mediaSource, true);
            player.prepare();
        }
    }

    /**
     * Stops the player but does not release it, so a later prepareSource can reuse it; clearing
     * streams drops the buffered playlists, manifests and keys that buildRequest would otherwise
     * match.
     */
    public final void release() {

        // Check if already closed
        if (closed) {
            return;
        }

        // Reset flags
        closed = true;

        if (player != null) {
            player.stop();
        }

        // Drop buffered streams
        streams.clear();
    }

    public interface PlayerListener {
        void onFinished();

        void onError(PlaybackException error);
    }

    /**
     * onProgress receives the chunkSize value when prepareSource sets up a live source.
     */
    public interface ProgressListener {

        void onProgress(int dataType);

        void onComplete();
    }

    // Buffered raw data, also used for segment keys
    public static final class SegmentBuffer extends OutputStream {

        /**
         * Read by buildRequest as key bytes while it holds this object's lock.
         */
        public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @Override
        public final void write(int oneByte) {
            // Single bytes go through the synchronized array write, so every append takes the same
            // lock.
            write(new byte[]{(byte) oneByte}, 0, 1);
        }

        @Override
        public final synchronized void write(final byte[] buffer, final int offset, final int count) {
            // Zero or negative counts are ignored rather than passed on to ByteArrayOutputStream.
            if (count > 0) {
                this.buffer.write(buffer, offset, count);
            }
        }

        public final synchronized void reset() {
            buffer.reset();
        }
    }

    // Buffered HLS playlist
    public static final class PlaylistBuffer extends OutputStream {

        public final Uri uri;
        public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        public androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist hlsMaster;
        public androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist hlsMedia;

        public PlaylistBuffer(final Uri uri) {
            this.uri = uri;
        }

        @Override
        public final void write(int oneByte) {
            write(new byte[]{(byte) oneByte}, 0, 1);
        }

        @Override
        public final synchronized void write(final byte[] buffer, final int offset, final int count) {
            if (count > 0) {
                this.buffer.write(buffer, offset, count);
            }
        }

        public final synchronized void reset() {
            buffer.reset();
        }

        /**
         * Parses all bytes buffered so far as an HLS playlist against uri; it does nothing when
         * the buffer is empty.
         */
        public final synchronized void parsePlaylist() {
            if (buffer != null && buffer.size() > 0) {
                try {
                    final androidx.media3.exoplayer.hls.playlist.HlsPlaylist playlist = new HlsPlaylistParser()
                            .parse(uri, new ByteArrayInputStream(buffer.toByteArray()));

                    // Check playlist response
                    if (playlist instanceof androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist) {
                        // A multivariant playlist fills hlsMaster and a media playlist fills
                        // hlsMedia; the other field keeps any earlier value, and buildRequest only
                        // reads hlsMedia.
                        hlsMaster = (androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist) playlist;
                    } else if (playlist instanceof androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist) {
                        hlsMedia = (androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist) playlist;
                    }
                } catch (IOException ex) {
                    // On failure any playlists parsed before are kept.
                    Log.e("th.k0", "Error while parsing playlist", ex);
                }
            }
        }
    }

    // Buffered manifest
    public static final class ManifestBuffer extends OutputStream {

        public final Uri uri;
        public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        /**
         * Filled by RecordingDataSource.close from the buffered bytes and read by buildRequest.
         */
        public androidx.media3.exoplayer.dash.manifest.DashManifest manifest;

        public ManifestBuffer(final Uri uri) {
            this.uri = uri;
        }

        @Override
        public final void write(int oneByte) {
            write(new byte[]{(byte) oneByte}, 0, 1);
        }

        @Override
        public final synchronized void write(final byte[] buffer, final int offset, final int count) {
            if (count > 0) {
                this.buffer.write(buffer, offset, count);
            }
        }

        public final synchronized void reset() {
            buffer.reset();
        }
    }

    // Buffered raw data
    public static final class CaptureBuffer extends OutputStream {

        public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @Override
        public final void write(int oneByte) {
            write(new byte[]{(byte) oneByte}, 0, 1);
        }

        @Override
        public final synchronized void write(final byte[] buffer, final int offset, final int count) {
            if (count > 0) {
                this.buffer.write(buffer, offset, count);
            }
        }

        public final synchronized void reset() {
            buffer.reset();
        }
    }

    // Decrypts AES-CBC encrypted data into the output stream
    public final class DecryptingStream extends OutputStream {

        /**
         * Used only to build the DataSpec of thrown exceptions.
         */
        public final Uri uri;
        /**
         * Created by the first encrypted write and discarded by close, so one instance can decrypt
         * several payloads one after another.
         */
        public Cipher cipher;
        /**
         * Key bytes set by buildRequest; while null, writes pass data through without decryption.
         */
        public byte[] key;
        /**
         * Hex text of the segment IV, optionally with a 0x prefix, set by buildRequest.
         */
        public String contentType;

        public DecryptingStream(final Uri uri) {
            this.uri = uri;
        }

        @Override
        public final void write(final int oneByte) throws HttpDataSource.HttpDataSourceException {
            write(new byte[]{(byte) oneByte}, 0, 1);
        }

        @Override
        public final void close() throws HttpDataSource.HttpDataSourceException {
            // Nothing has been decrypted since the last close, so there is no final block to
            // flush.
            if (cipher == null) {
                return;
            }
            final byte[] temp;
            try {
                // doFinal returns the data the cipher held back and removes PKCS7 padding; the
                // cipher is cleared in finally even when this fails, so the next write starts a
                // new decryption.
                temp = cipher.doFinal();
            } catch (final Exception e) {
                throw new HttpDataSource.HttpDataSourceException("Error while decoding output",
                        new androidx.media3.datasource.DataSpec(uri), 2);
            } finally {
                cipher = null;
            }
            try {
                output.write(temp, 0, temp.length);
            } catch (final IOException e) {
                throw new HttpDataSource.HttpDataSourceException("Error while writing to buffer",
                        e, new androidx.media3.datasource.DataSpec(uri), 2);
            }
        }

        @Override
        public final void write(final byte[] buffer, final int offset, final int length)
                throws HttpDataSource.HttpDataSourceException {
            if (length != 0) {

                // Pass plain data through
                if (key == null) {
                    // Plain data goes straight to the controller's current output.
                    try {
                        output.write(buffer, offset, length);
                        return;
                    } catch (IOException e) {
                        throw new HttpDataSource.HttpDataSourceException("Error while writing to buffer",
                                e, new androidx.media3.datasource.DataSpec(uri), 2000, 2);
                    } catch (final Exception e) {
                        throw new HttpDataSource.HttpDataSourceException("Fatal error while writing to buffer",
                                new IOException(e), new androidx.media3.datasource.DataSpec(uri), 2000, 2);
                    }
                }

                // Load cipher parameters
                if (cipher == null) {

                    // Lower-case the initialization vector for the prefix check
                    String ivValue = contentType;
                    // Finds the first capital letter and, from there on, turns every A-Z into
                    // lower case by flipping bit 0x20, so 0X1A becomes 0x1a. Only the prefix check
                    // uses this copy; the hex digits are cut from the original, which BigInteger
                    // parses in either case.
                    final int ivLength = contentType.length();
                    for (int index = 0; index < ivLength; index++) {
                        final char current = contentType.charAt(index);
                        if (current >= 'A' && current <= 'Z') {
                            final char[] chars = contentType.toCharArray();
                            for (; index < ivLength; index++) {
                                final char character = chars[index];
                                if (character >= 'A' && character <= 'Z') {
                                    chars[index] = (char) (character ^ 0x20);
                                }
                            }
                            ivValue = String.valueOf(chars);
                            break;
                        }
                    }

                    // Remove 0x prefix
                    final String hex = ivValue.startsWith("0x") ? contentType.substring(2) : contentType;

                    // Convert hex to bytes, right-aligned in 16 bytes
                    final byte[] ivBytes = new BigInteger(hex, 16).toByteArray();
                    // The IV is right-aligned into 16 bytes. A 17-byte array, with a leading sign
                    // byte, gives offsetCopy 1 and copies its last 16 bytes to iv[0..15]; a 5-byte
                    // array gives offsetCopy 0 and fills iv[11..15], leaving zeros in front.
                    final byte[] iv = new byte[16];
                    final int offsetCopy = ivBytes.length > 16 ? ivBytes.length - 16 : 0;
                    System.arraycopy(ivBytes, offsetCopy, iv, 16 - ivBytes.length + offsetCopy,
                            ivBytes.length - offsetCopy);

                    // Prepare cipher block
                    try {
                        // Setup failures become unchecked exceptions with cipher reset to null, so
                        // a later write tries the setup again.
                        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    } catch (NoSuchAlgorithmException | NoSuchPaddingException ex) {
                        cipher = null;
                        throw new RuntimeException(ex);
                    }
                    final SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
                    final IvParameterSpec ivSpec = new IvParameterSpec(iv);
                    try {
                        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                    } catch (InvalidKeyException | InvalidAlgorithmParameterException ex) {
                        cipher = null;
                        throw new RuntimeException(ex);
                    }
                }

                // Decode buffer
                final byte[] temp;
                final int size;
                try {
                    // getOutputSize leaves room for everything update can emit; update may return
                    // 0 while the cipher holds back data, such as the last block until doFinal,
                    // and then nothing is written.
                    temp = new byte[cipher.getOutputSize(length)];
                    size = cipher.update(buffer, offset, length, temp);
                } catch (final Exception e) {
                    throw new HttpDataSource.HttpDataSourceException("Error while decoding output",
                            new androidx.media3.datasource.DataSpec(uri), 2);
                }
                if (size <= 0) {
                    return;
                }

                // Write buffer
                try {
                    output.write(temp, 0, size);
                } catch (final IOException e) {
                    throw new HttpDataSource.HttpDataSourceException("Error while writing to buffer",
                            e, new androidx.media3.datasource.DataSpec(uri), 2);
                } catch (final IllegalStateException e) {
                    cipher = null;
                    throw new RuntimeException();
                }
            }
        }
    }
}

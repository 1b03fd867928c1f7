package app.requests;

import android.net.Uri;

import java.util.Map;

/**
 * Opens one item: mediaType says what uri points at (1 channel, 2 program, 3 recording, 4 movie,
 * 5 episode), position is an optional start offset and preview is a stream type to force (null for
 * none). The source fills the stream fields once it has resolved the item; streamType falls back to
 * defaultStreamType.
 */
public final class HttpRequest extends PlaybackRequest {
    public final int mediaType;
    public Uri uri;
    public final Long position;
    public final Integer preview;

    /** DRM scheme of the stream (widevine, playready, clearkey), null for none */
    public String drmInfo;
    /** Licence URL or clear keys for drmInfo */
    public String mimeType;
    public Map<String, String> headers;
    public Integer streamType;
    public Integer defaultStreamType;
    public Map<String, String> subtitles;
    public Map<String, String> extras;
    /** Whether the player may keep a timeshift buffer for the resolved stream */
    public boolean timeshift;
    /** The source's message when it answered the open with an error */
    public String error;

    public HttpRequest(int mediaType, Uri uri, Long position, Integer preview) {
        this.mediaType = mediaType;
        this.uri = uri;
        this.position = position;
        this.preview = preview;
        // The fourth value is also the stream type to use: the retune ladder queues the item again
        // with each type of STREAM_TYPE_ORDER in turn, and it wins over the type the source names.
        this.defaultStreamType = preview;
    }
}

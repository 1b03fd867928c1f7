package app.requests;

import android.net.Uri;

import java.util.Map;

/**
 * Opens one item: mediaType says what uri points at (1 channel, 2 program, 3 recording, 4 movie,
 * 5 episode), position is an optional start offset and preview holds the preview flags. The source
 * fills the stream fields once it has resolved the item; streamType falls back to
 * defaultStreamType.
 */
public final class HttpRequest extends PlaybackRequest {
    public final int mediaType;
    public Uri uri;
    public final Long position;
    public final Integer preview;

    public String drmInfo;
    public String mimeType;
    public Map<String, String> headers;
    public Integer streamType;
    public Integer defaultStreamType;
    public Map<String, String> subtitles;
    public Map<String, String> extras;

    public HttpRequest(int mediaType, Uri uri, Long position, Integer preview) {
        this.mediaType = mediaType;
        this.uri = uri;
        this.position = position;
        this.preview = preview;
    }
}

/*
 * Wraps another c_2.b_2 parser: a runs the wrapped parser on the uri and stream, then narrows the
 * result with filter only when stream keys are present.
 */
package media.playlist;

import android.net.Uri;

import androidx.media3.exoplayer.upstream.c_2;

import java.io.IOException;
import java.util.List;

import source.SourceInputStream;

import stream.StreamSelectionKey;

/**
 * Parser that filters the parsed component by stream keys when any are given.
 */
public final class FilteringParser<T extends FilterableManifest<T>> implements c_2.b_2<T> {

    public final c_2.b_2<? extends T> parser;

    public final List<StreamSelectionKey> streamKeys;

    public FilteringParser(c_2.b_2<? extends T> parser, List<StreamSelectionKey> streamKeys) {
        this.parser = parser;
        this.streamKeys = streamKeys;
    }

    @Override
    public final T a(Uri uri, SourceInputStream inputStream) throws IOException {
        T manifest = parser.a(uri, inputStream);
        // A null or empty key list returns the wrapped parser's result as is.
        if (streamKeys != null && !streamKeys.isEmpty()) {
            manifest = manifest.filter(streamKeys);
        }
        return manifest;
    }
}

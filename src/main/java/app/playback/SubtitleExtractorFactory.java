/*
 * Extractors factory that wraps DefaultExtractorsFactory and declares CEA-608 as the TS subtitle
 * format. Setters change the delegate's TS settings under the delegate's lock. The TsOptions are
 * guarded by their own lock. Before each extractor creation, the search byte count stored in
 * tsOptions is pushed to the delegate. A value passed only to setSearchBytes therefore lasts until
 * the next creation, unless tsOptions holds the same number.
 */
package app.playback;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class SubtitleExtractorFactory implements androidx.media3.extractor.ExtractorsFactory {

    public final androidx.media3.extractor.DefaultExtractorsFactory delegate;
    /**
     * Holds the timestamp search size that createExtractors applies to the delegate every time it
     * runs.
     */
    public final ts.TsOptions tsOptions = new ts.TsOptions();
    public int trackTimeoutMs;

    public SubtitleExtractorFactory() {
        androidx.media3.extractor.DefaultExtractorsFactory delegate = new androidx.media3.extractor.DefaultExtractorsFactory();
        androidx.media3.common.Format.Builder formatBuilder = new androidx.media3.common.Format.Builder();
        // Makes the TS extractor expose CEA-608 caption tracks.
        formatBuilder.setSampleMimeType("application/cea-608");
        com.google.common.collect.ImmutableList formats = com.google.common.collect.ImmutableList.of(formatBuilder.build());
        synchronized (delegate) {
            delegate.setTsSubtitleFormats(formats);
        }
        this.delegate = delegate;
    }

    @Override
    public final androidx.media3.extractor.Extractor[] createExtractors() {
        // The no-argument form behaves like a call with an empty URI and no response headers.
        return createExtractors(Uri.EMPTY, java.util.Collections.emptyMap());
    }

    @Override
    public final androidx.media3.extractor.Extractor[] createExtractors(Uri uri, Map<String, List<String>> map) {
        synchronized (tsOptions) {
            delegate.setTsExtractorTimestampSearchBytes(tsOptions.timestampSearchBytes);
        }
        List<androidx.media3.extractor.Extractor> extractorsList =
                new ArrayList<>(Arrays.asList(delegate.createExtractors(uri, map)));
        return extractorsList.toArray(new androidx.media3.extractor.Extractor[0]);
    }

    /**
     * Turns on constant-bitrate seeking in the delegate; there is no way here to turn it off
     * again.
     */
    public final void setReadyFlag() {
        androidx.media3.extractor.DefaultExtractorsFactory delegate = this.delegate;
        synchronized (delegate) {
            delegate.setConstantBitrateSeekingEnabled(true);
        }
    }

    public final void setSearchBytes(int limit) {
        androidx.media3.extractor.DefaultExtractorsFactory delegate = this.delegate;
        synchronized (delegate) {
            delegate.setTsExtractorTimestampSearchBytes(limit);
        }
    }

    public final void setMode(int mode) {
        androidx.media3.extractor.DefaultExtractorsFactory delegate = this.delegate;
        synchronized (delegate) {
            delegate.setTsExtractorMode(mode);
        }
    }

    public final void setFlags(int flags) {
        delegate.setTsExtractorFlags(flags);
    }

    /**
     * Puts the TS options back to their defaults and hands the search size to the delegate.
     */
    public final void applyDefaults() {
        synchronized (tsOptions) {
            tsOptions.timestampSearchBytes = ts.TsOptions.DEFAULT_TIMESTAMP_SEARCH_BYTES;
            // This value equals Media3's C.TIME_UNSET, so no start time is set.
            tsOptions.startTimeMs = -9223372036854775807L;
        }
        // Setting both tsOptions and the delegate keeps them in agreement, so the next
        // createExtractors pushes the same default value.
        setSearchBytes(ts.TsOptions.DEFAULT_TIMESTAMP_SEARCH_BYTES);
    }

    /**
     * Media3 1.8.0 has no per-track wait in its TS extractor; the value is kept for callers.
     */
    public final void setTrackTimeout(int timeoutMs) {
        this.trackTimeoutMs = timeoutMs;
    }
}

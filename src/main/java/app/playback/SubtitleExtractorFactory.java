package app.playback;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class SubtitleExtractorFactory implements androidx.media3.extractor.ExtractorsFactory {

    public final androidx.media3.extractor.DefaultExtractorsFactory delegate;

    /**
     * The delegate is set up with a single CEA-608 format list, under the same lock the setters
     * use.
     */
    public SubtitleExtractorFactory() {
        androidx.media3.extractor.DefaultExtractorsFactory delegate = new androidx.media3.extractor.DefaultExtractorsFactory();
        androidx.media3.common.Format.Builder formatBuilder = new androidx.media3.common.Format.Builder();
        formatBuilder.o = androidx.media3.common.MimeTypes.p("application/cea-608");
        com.google.common.collect.ImmutableList formats = com.google.common.collect.ImmutableList.r(new androidx.media3.common.Format(formatBuilder));
        synchronized (delegate) {
            delegate.u = com.google.common.collect.ImmutableList.n(formats);
        }
        this.delegate = delegate;
    }

    @Override
    public final androidx.media3.extractor.Extractor[] a(Uri uri, Map<String, List<String>> map) {
        List<androidx.media3.extractor.Extractor> extractorsList =
                new ArrayList<>(Arrays.asList(delegate.a(uri, map)));
        // CustomExtractor goes at index 0, so it comes before every extractor the delegate
        // returns.
        extractorsList.add(0, new CustomExtractor());
        return (androidx.media3.extractor.Extractor[]) extractorsList.toArray(new androidx.media3.extractor.Extractor[0]);
    }

    /**
     * Each setter writes under the delegate's lock, the same lock the constructor used.
     */
    public final void setReadyFlag() {
        androidx.media3.extractor.DefaultExtractorsFactory delegate = this.delegate;
        synchronized (delegate) {
            delegate.s = true;
        }
    }

    public final void setLimit(int limit) {
        androidx.media3.extractor.DefaultExtractorsFactory delegate = this.delegate;
        synchronized (delegate) {
            delegate.t = limit;
        }
    }

    public final void setMode(int mode) {
        androidx.media3.extractor.DefaultExtractorsFactory delegate = this.delegate;
        synchronized (delegate) {
            delegate.B = mode;
        }
    }
}
